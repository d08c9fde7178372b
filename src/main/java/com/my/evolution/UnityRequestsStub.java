package com.my.evolution;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The game's entry for its requests: a method name, its arguments as JSON text and the callback
 * that gets the answer. Requests run one by one off the UI thread, since the dispatcher blocks.
 */
public class UnityRequestsStub {
    private final RequestDispatcher mDispatcher;
    /**
     * One thread: requests run in the order given, never two at once.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    public UnityRequestsStub(RequestDispatcher dispatcher) {
        mDispatcher = dispatcher;
    }

    public void invoke(final String method, final String jsonArgs, final ResponseCallback cb) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject args;
                try {
                    // Bad JSON goes to cb.onError, and the dispatcher is not called.
                    args = new JSONObject(jsonArgs);
                } catch (Exception e) {
                    cb.onError(e);
                    return;
                }
                // cb is answered on this worker thread, not the UI thread.
                mDispatcher.invoke(method, args, cb);
            }
        });
    }
}
