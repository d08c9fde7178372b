package com.my.mcsocial;

import android.content.Context;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

/**
 * The class stores operations to do with Odnoklassniki API and executes them one by one
 * in background thread.<br/>
 * Added operations must implement {@link OkOperation} and it's methods.
 */
class MCSOkQueue {
    /**
     * Pending operations in arrival order; guarded by its own monitor, while mEmptyLock is used
     * only to park and wake the worker.
     */
    private final List<OkOperation> mOperations = new LinkedList<OkOperation>();
    private final Object mEmptyLock = new Object();
    private final Odnoklassniki mOdnoklassniki;
    private final Context mContext;
    private Thread mThread;

    interface OkOperation {
        /**
         * Executes operation with given Odnoklassniki SDK instance
         * @param ok Odnoklassniki instance to be used, never null
         * @return Response in JSON format as object or array
         * @throws java.io.IOException In case of problems during execution
         */
        String execute(Odnoklassniki ok) throws IOException;

        /**
         * Initializes by operation response data.
         * @param data Response object in JSON format
         */
        void onSuccess(JSONObject data) throws JSONException;

        /**
         * Notifies operation about fail to process it.
         * @param exception Exception that can be represented to user
         */
        void onError(MCSocialException exception);
    }

    private class QueueRunnable implements Runnable {
        @Override
        public void run() {
            // The loop checks that mThread is still this thread, so stop() clearing it, or start()
            // replacing it, ends the loop after the current operation even if the interrupt lands
            // outside wait().
            while (mThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
                OkOperation operation = null;
                // Taking the oldest queue operation
                synchronized (mOperations) {
                    if (mOperations.size() > 0) {
                        operation = mOperations.get(0);
                        // The head is removed under the lock so an operation is taken by exactly
                        // one pass and never run twice.
                        mOperations.remove(0);
                    }
                }

                // Checking operation
                if (operation != null) {
                    MCSLog.v("Executing operation in MCSOkQueue");
                } else {
                    // Waiting until object added
                    try {
                        synchronized (mEmptyLock) {
                            // Blocks until add() notifies; an interrupt from stop() exits the loop
                            // here. The list is checked again under this lock, so an add since
                            // the check above is not missed.
                            if (mOperations.isEmpty()) mEmptyLock.wait();
                        }
                    } catch (InterruptedException e) {
                        MCSLog.v("MCSOkQueue thread has been stopped");
                        break;
                    }
                    // After waking, the loop goes back and re-checks the list instead of assuming
                    // an item is there.
                    continue;
                }

                // Trying to execute operation in background thread
                try {
                    JSONObject data = executeOperation(operation);
                    // A null result means error code 102, which triggers one token refresh and one
                    // retry; a failed execute or parse is thrown and reported below.
                    if (data == null) {
                        // Trying to refresh token and execute operation once again
                        if (refreshTokenSync(operation)) {
                            data = executeOperation(operation);
                        }
                    }

                    if (data != null) {
                        operation.onSuccess(data);
                    } else {
                        // The operation may already have received onError from the refresh listener,
                        // so this can be a second notification.
                        operation.onError(new MCSocialException(
                                -1, "Fail to execute response or refresh access token"));
                    }
                } catch (Exception e) {
                    // Exceptions from executing or parsing, from onSuccess, or an interrupt during
                    // the refresh wait, end up here; the worker keeps running.
                    MCSLog.error("Fail to parse OkOperation response in MCSOkQueue", e);
                    operation.onError(new MCSocialException(e));
                }
            }
        }
    }

    MCSOkQueue(Odnoklassniki ok, Context context) {
        mOdnoklassniki = ok;
        mContext = context;
    }

    private JSONObject executeOperation(OkOperation operation) throws IOException, JSONException {
        JSONObject data = null;
        try {
            String response = operation.execute(mOdnoklassniki);
            // A top-level JSON array is wrapped as {array: [...]} so callers always get a
            // JSONObject and find the array under "array".
            if (response.startsWith("[")) response = "{ array: " + response + "}";
            data = new JSONObject(response);
            // A response carrying error code 102 becomes null, which makes the caller refresh the
            // token and retry.
            if (data.has("error_code") && data.getInt("error_code") == 102)
                data = null;
        } catch (IOException e) {
            MCSLog.error("Fail to execute OkOperation in MCSOkQueue", e);
            throw e;
        } catch (JSONException e) {
            MCSLog.error("Fail to parse OkOperation response in MCSOkQueue", e);
            throw e;
        }
        return data;
    }

    private boolean refreshTokenSync(final OkOperation operation) throws InterruptedException {
        // A one-element array lets the anonymous listener write the result back to this frame.
        final boolean[] success = {false};
        final CountDownLatch lock = new CountDownLatch(1);
        mOdnoklassniki.setTokenRequestListener(new OkTokenRequestListener() {
            @Override
            public void onSuccess(String token) {
                // Each callback removes the listener before releasing the latch, so a later
                // refresh starts with a fresh listener.
                mOdnoklassniki.removeTokenRequestListener();
                success[0] = true;
                lock.countDown();
            }

            @Override
            public void onCancel() {
                mOdnoklassniki.removeTokenRequestListener();
                operation.onError(new MCSUserCancelException());
                lock.countDown();
            }

            @Override
            public void onError() {
                mOdnoklassniki.removeTokenRequestListener();
                operation.onError(new MCSNotLoggedInException());
                lock.countDown();
            }
        });
        mOdnoklassniki.refreshToken(mContext);

        // The wait is capped at 120 seconds; on timeout success stays false and the operation is
        // reported as failed.
        lock.await(120L, TimeUnit.SECONDS);
        return success[0];
    }

    public void add(OkOperation operation) {
        MCSLog.i("Operation added to MCSOkQueue");
        synchronized (mOperations) {
            mOperations.add(operation);
        }
        // Notifying after the list lock is released keeps the worker from waking before the item
        // is visible.
        synchronized (mEmptyLock) {
            mEmptyLock.notifyAll();
        }
    }

    /**
     * Synchronized with stop(), so start() called twice runs only one worker; after stop(), a new
     * thread can be started.
     */
    public synchronized void start() {
        if (mThread == null) {
            mThread = new Thread(new QueueRunnable());
            mThread.start();
        }
    }

    public synchronized void stop() {
        if(mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }
}
