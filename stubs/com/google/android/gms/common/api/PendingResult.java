// Stand-in for Google Play services (not to be had here): a call's outcome, computed when the call is made, handed back by await() or posted to
// the main thread for a callback.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    /**
     * This works on any thread; the real await() throws on the main thread.
     */
    public R await() {
        return mResult;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onResult(mResult);
            }
        });
    }
}
