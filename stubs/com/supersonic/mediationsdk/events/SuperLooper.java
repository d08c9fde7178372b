// Stand-in for the Supersonic ad SDK (an ad SDK that can't be had here): the SDK's one background
// worker, running what is posted to it in order.
package com.supersonic.mediationsdk.events;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SuperLooper {
    private static SuperLooper sInstance;
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    public static synchronized SuperLooper getLooper() {
        if (sInstance == null) {
            sInstance = new SuperLooper();
        }
        return sInstance;
    }

    public void post(Runnable runnable) {
        mWorker.execute(runnable);
    }
}
