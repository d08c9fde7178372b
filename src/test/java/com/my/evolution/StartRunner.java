/*
 * Runs the app from a command line by wrapping it in a single JUnit test: main packs the arguments
 * into a system property, and Run reads them back inside the Robolectric runner. Run writes OBB
 * files for the local StandInServer, registers the app credentials it serves, and points the app's
 * HTTP base at it. It then launches LauncherActivity and presses each named button in order,
 * printing every changed screen. The process exits with 0 only when that test passed.
 */
package com.my.evolution;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;
import standin.TwitterApi;

/**
 * The app's start: launches LauncherActivity under Robolectric as Android would, with the stand-in
 * server running, prints each screen's texts, writes its screenshot to target/screens, and
 * presses the buttons named on the command line in turn.
 * Options: --obb-present (the main OBB is already on the device), --free-mb N (free space).
 */
public class StartRunner {
    public static void main(String[] args) {
        StringBuilder joined = new StringBuilder();
        for (String a : args) joined.append(a).append(' ');
        // The arguments travel by system property because JUnitCore builds the test class itself
        // and passes it no parameters.
        System.setProperty("start.args", joined.toString().trim());
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        // Failure traces are printed before exiting, so a status of 1 comes with its cause.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        private AppDriver driver;
        /**
         * Holds the class name and text of the last printed screen; show compares against it to
         * skip repeats.
         */
        private String shown = "";
        /**
         * Counts printed screens and numbers the screenshot files.
         */
        private int screens = 0;

        @Test
        public void start() throws Exception {
            boolean obbPresent = false;
            File target = new File("target").getAbsoluteFile();
            // The free space defaults to what the target directory's disk reports. --free-mb
            // overrides it: 100 gives 104,857,600 bytes.
            long free = target.getUsableSpace();
            List<String> buttons = new ArrayList<String>();
            // Splitting an empty property yields one empty string, which the isEmpty check below
            // skips.
            String[] args = System.getProperty("start.args", "").split("\\s+");
            for (int i = 0; i < args.length; i++) {
                // Any other non-empty word is a button label, pressed in the order given.
                if (args[i].equals("--obb-present")) obbPresent = true;
                else if (args[i].equals("--free-mb")) free = Long.parseLong(args[++i]) * 1024 * 1024;
                else if (!args[i].isEmpty()) buttons.add(args[i]);
            }

            File obbData = new File(target, "standin/obb");
            obbData.mkdirs();
            // Main and patch files of 24 MiB and 2 MiB are served from target/standin/obb. Later
            // runs reuse them, because writeRandom skips a file that already has the right length.
            writeRandom(new File(obbData, "main.obb"), 24 * 1024 * 1024);
            writeRandom(new File(obbData, "patch.obb"), 2 * 1024 * 1024);
            StandInServer server = new StandInServer(StandInServer.port(), obbData);
            server.socialApis().addMailRuApp("700001", "mailru-private-key");
            server.socialApis().addMyComClient("evolution-client", "mycom-client-secret");
            server.twitterApi().addApp("evolution-consumer-key", "evolution-consumer-secret");
            server.start();
            // Both the app's HTTP base property and TwitterApi are pointed at the local server
            // before the app launches.
            System.setProperty("mcsocial.httpBase", server.baseUrl());
            TwitterApi.pointTwitter4jAt(server.baseUrl());
            System.out.println("Stand-in server at " + server.baseUrl());
            try {
                driver = new AppDriver().storage(free);
                // With --obb-present, a 1 KiB file sits where the driver says the main OBB goes,
                // so the launcher finds it at start.
                if (obbPresent) writeRandom(driver.mainObb(), 1024);
                driver.launch(LauncherActivity.class);
                show();
                for (int b = 0; b < buttons.size(); b++) {
                    String name = buttons.get(b);
                    // Each button has 30 seconds to appear; meanwhile the app keeps stepping and
                    // new screens are printed.
                    long end = System.currentTimeMillis() + 30000;
                    while (!driver.press(name)) {
                        if (System.currentTimeMillis() > end) throw new IllegalStateException("no button " + name);
                        driver.step();
                        show();
                        AppDriver.sleep(20);
                    }
                    System.out.println("> pressed " + name);
                    // Passing the next label lets run return as soon as that button shows, instead
                    // of waiting for the app to rest.
                    String nextButton = b + 1 < buttons.size() ? buttons.get(b + 1) : null;
                    run(nextButton);
                }
                // After the last press, the app runs until it rests or two minutes pass.
                run(null);
            } finally {
                // The server is stopped in finally, so it also stops when a button never appears.
                server.stop();
            }
        }

        /** Lets the app work, printing each new screen, until it rests or the next button shows. */
        private void run(String nextButton) throws Exception {
            // Runs for at most two minutes. The app counts as resting only when a step moved
            // nothing, no service runs, and one more step also moves nothing.
            long end = System.currentTimeMillis() + 120000;
            while (System.currentTimeMillis() < end) {
                boolean moved = driver.step();
                show();
                if (nextButton != null && driver.find(nextButton) != null) return;
                if (!moved && !driver.servicesRunning() && !driver.step()) return;
                AppDriver.sleep(20);
            }
        }

        private void show() throws Exception {
            Activity a = driver.top();
            String text = a == null ? "(no activity: the app has finished)" : driver.screen();
            String key = (a == null ? "" : a.getClass().getName()) + "\n" + text;
            // An unchanged screen is not printed again, so the polling loops stay quiet.
            if (key.equals(shown)) return;
            shown = key;
            screens++;
            System.out.println("== Screen " + screens + ": " + (a == null ? "-" : a.getClass().getSimpleName()) + " ==");
            System.out.print(text.endsWith("\n") ? text : text + "\n");
            if (a != null) {
                // File names start with the screen number, as in 3-MainActivity.png, so they line
                // up with the printed numbering.
                File png = new File("target/screens/" + screens + "-" + a.getClass().getSimpleName() + ".png");
                driver.screenshot(png);
                System.out.println("(screenshot: " + png.getPath() + ")");
            }
        }

        private static void writeRandom(File file, int size) throws Exception {
            // A file that already has this length is kept. Seeding Random with the size gives the
            // same bytes on every run for a given size.
            if (file.length() == size) return;
            file.getParentFile().mkdirs();
            byte[] data = new byte[size];
            new Random(size).nextBytes(data);
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
        }
    }
}
