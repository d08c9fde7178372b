// Stand-in for the Supersonic ad SDK's events module (an ad SDK that can't be had here): POSTs a
// batch off the main thread, then tells its listener on the main thread whether it succeeded.
package com.supersonic.eventsmodule;

import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EventsSender {
    private final IEventsSenderResultListener mListener;

    public EventsSender(IEventsSenderResultListener listener) {
        mListener = listener;
    }

    public void execute(final String data, final String url) {
        new Thread(new Runnable() {
            public void run() {
                final boolean success = post(data, url);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        mListener.onEventsSenderResult(success);
                    }
                });
            }
        }).start();
    }

    private static boolean post(String data, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(data.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        }
    }
}
