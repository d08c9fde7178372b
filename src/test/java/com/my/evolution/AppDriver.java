package com.my.evolution;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import global.utility.AppUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays the system's part for the app under Robolectric: starts activities (for a result too),
 * runs started services on a worker thread as Android does, delivers results and what is posted
 * to the main thread, presses buttons by id name, and reads and draws the screen.
 */
public class AppDriver {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * stack, startIntents and requestCodes are parallel lists: one index per activity, always
     * added and removed together.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> startIntents = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Thread> services = new ArrayList<>();
    /**
     * Device time the main looper has been advanced to; step() moves it forward by the real time
     * elapsed since.
     */
    private long clock = System.currentTimeMillis();

    /** A mounted external storage with this many free bytes, as the device reports it. */
    public AppDriver storage(long freeBytes) {
        // Mounted, since storage is only checked while it is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String obbDir = obbDir().getPath();
        new File(obbDir).mkdirs();
        // Rounded down to whole blocks; total, free and available counts are all the same.
        int blocks = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(obbDir, blocks, blocks, blocks);
        return this;
    }

    public File obbDir() {
        return new File(AppUtility.getExpansionFilePath(app));
    }

    public File mainObb() {
        return new File(AppUtility.getMainObbPath(app));
    }

    public File patchObb() {
        return new File(AppUtility.getPatchObbPath(app));
    }

    public Activity launch(Class<? extends Activity> cls) {
        Intent intent = new Intent(app, cls);
        // -1 marks a plain start: when that activity finishes, no result is delivered.
        start(intent, -1);
        settle();
        return top();
    }

    private void start(Intent intent, int requestCode) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(intent), intent);
        stack.add(c);
        startIntents.add(intent);
        requestCodes.add(requestCode);
        // setup() runs create through resume and makes the activity visible, as a real launch
        // would.
        c.setup();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The live activity on top, or null once all have finished. */
    public Activity top() {
        // May return an activity that is finishing; step() removes it.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Destroys the live activities, as leaving the app would. */
    public void close() {
        // Top first, the reverse of opening order.
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.remove(i).pause().stop().destroy();
        }
    }

    public ActivityController<? extends Activity> controller() {
        return stack.get(stack.size() - 1);
    }

    public boolean servicesRunning() {
        for (Thread t : services) {
            if (t.isAlive()) return true;
        }
        return false;
    }

    /** One round of the system's work; true when something happened. The device's clock keeps up with the real time. */
    public boolean step() {
        boolean moved = false;
        long now = System.currentTimeMillis();
        // Advances the main looper by the real elapsed time, so delayed posts fire when they would
        // on a device.
        shadowOf(Looper.getMainLooper()).idleFor(now - clock, TimeUnit.MILLISECONDS);
        clock = now;
        Intent service;
        // Services run before the finishing check, since their work may finish or start
        // activities.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            runService(service);
            moved = true;
        }
        moved |= startActivities();
        // Backwards, so removing index i does not shift entries still to be visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a.isFinishing()) {
                ActivityController<? extends Activity> c = stack.remove(i);
                Intent started = startIntents.remove(i);
                c.pause().stop().destroy();
                int requestCode = requestCodes.remove(i);
                // Only an activity started for a result, with one beneath it, hands its result
                // code and intent to that activity.
                if (requestCode >= 0 && i > 0) {
                    ShadowActivity child = shadowOf(a);
                    shadowOf(stack.get(i - 1).get()).receiveResult(started, child.getResultCode(), child.getResultIntent());
                } else if (i > 0 && i == stack.size()) {
                    stack.get(i - 1).resume();
                }
                moved = true;
            }
        }
        // Finishing and result delivery may have started new activities.
        moved |= startActivities();
        // Runs what those lifecycle calls posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return moved;
    }

    private boolean startActivities() {
        boolean started = false;
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            start(next.intent, next.requestCode);
            started = true;
        }
        return started;
    }

    /** Works until nothing moves and no service runs, at most the given milliseconds. */
    public void settle(long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < end) {
            // A quiet step is repeated once, because its final idle may have started activities or
            // services that only the next step sees.
            if (!step() && !servicesRunning()) {
                if (!step()) return;
            }
            // Sleeps only while a worker is busy, so the loop does not spin.
            if (servicesRunning()) sleep(20);
        }
    }

    public void settle() {
        // At most one minute.
        settle(60000);
    }

    private void runService(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Only create() is called; onStartCommand is not. A service that is not an
            // IntentService is created and nothing more.
            final Service s = Robolectric.buildService(cls, intent).create().get();
            if (s instanceof IntentService) {
                final Intent work = intent;
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // onHandleIntent must be declared by the service's own class; one
                            // inherited from a parent class is not found and the error is printed.
                            Method m = s.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                            m.setAccessible(true);
                            m.invoke(s, work);
                        } catch (Exception e) {
                            // Printed, not thrown, so a failing service does not kill the test
                            // thread.
                            e.printStackTrace();
                        }
                    }
                });
                services.add(t);
                t.start();
                // The destroy check is posted to the main looper, so step() must keep running for
                // onDestroy to be called.
                waitService(t, s);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys the service on the main thread once its worker is done, as Android does. */
    private void waitService(final Thread t, final Service s) {
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (t.isAlive()) {
                    // Polls every 10 ms of looper time, which step() advances.
                    new android.os.Handler(Looper.getMainLooper()).postDelayed(this, 10);
                } else {
                    s.onDestroy();
                }
            }
        });
    }

    /** The window on top: a showing dialog, else the top activity's. */
    public View root() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Only the latest dialog counts; earlier dialogs are ignored.
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return top() == null ? null : top().getWindow().getDecorView();
    }

    /** Clicks the view with this id name, or the button with this text, on top; false when not shown. */
    public boolean press(String name) {
        View v = find(name);
        if (v == null) return false;
        v.performClick();
        return true;
    }

    /** The shown view with this id name, or the shown button with this text, on top. */
    public View find(String name) {
        View root = root();
        if (root == null) return null;
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // The id name is tried first; when there is no such id or view, a button with this text is
        // searched for.
        View v = id == 0 ? null : root.findViewById(id);
        if (v == null) v = button(root, name);
        // A view that is not shown counts as absent.
        return v != null && v.isShown() ? v : null;
    }

    private static View button(View v, String text) {
        // Only Button and its subclasses match, ignoring case.
        if (v instanceof android.widget.Button && ((TextView) v).getText().toString().equalsIgnoreCase(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = button(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the visible views of the top activity, one a line. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (root() != null) texts(root(), out);
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        // An invisible or gone view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    public void screenshot(File file) throws Exception {
        View root = root();
        // A view that is not laid out has size 0, and createBitmap rejects zero sizes, so at least
        // 1 by 1 is used.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Plays the browser for the WebView on top: follows the page it was given at its server, and
     * hands the address it is sent on to that starts with stopPrefix to the WebView's client, as a
     * user signing in would; on a page, the user picks the link with the id {@code choice}. Returns
     * that address.
     */
    public String browse(String stopPrefix) throws Exception {
        // Follows the link with the id "allow" on a page without a redirect.
        return browse(stopPrefix, "allow");
    }

    public String browse(String stopPrefix, String choice) throws Exception {
        android.webkit.WebView web = null;
        String url = null;
        // Waits up to 500 rounds for the WebView to load a real page; "about:blank" does not
        // count.
        for (int i = 0; i < 500 && (url == null || url.equals("about:blank")); i++) {
            step();
            web = root() == null ? null : webView(root());
            url = web == null ? null : shadowOf(web).getLastLoadedUrl();
            if (url == null) sleep(10);
        }
        while (!url.startsWith(stopPrefix)) {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            // Redirects are taken one at a time, so each address can be tested against stopPrefix.
            c.setInstanceFollowRedirects(false);
            String next = c.getHeaderField("Location");
            // "\\A" makes the whole body one token; an empty body gives "".
            java.util.Scanner scanner = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            String page = scanner.hasNext() ? scanner.next() : "";
            // The link needs id="choice" followed directly by a double-quoted href.
            java.util.regex.Matcher link = java.util.regex.Pattern.compile("id=\"" + choice + "\" href=\"([^\"]+)\"").matcher(page);
            // A Location header wins; the page link is used only when there is no redirect.
            if (next == null && link.find()) next = link.group(1);
            if (next == null) throw new IllegalStateException("no redirect from " + url);
            url = next;
        }
        // The final address goes to the client without being loaded, as an app catching its
        // redirect sees it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        return url;
    }

    private static android.webkit.WebView webView(View v) {
        if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.webkit.WebView found = webView(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
