package com.my.mcsocial;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class stores operations to do with Mail.Ru API and executes them one by one
 * in background thread, while it is started.
 */
class MCSMailRuQueue {
    /**
     * Unbounded, so add() never blocks, and operations added while stopped wait until start() runs
     * a worker.
     */
    private final BlockingQueue<Operation> mOperations = new LinkedBlockingQueue<Operation>();
    private Thread mThread;

    interface Operation {
        /**
         * @return Response in JSON format as object or array
         */
        String execute() throws IOException;

        /**
         * @param data Response object; an array response comes as {"array": [...]}
         */
        void onSuccess(JSONObject data) throws JSONException;

        void onError(MCSocialException exception);
    }

    private class QueueRunnable implements Runnable {
        @Override
        public void run() {
            // A worker replaced by stop() and start() ends after its current operation.
            while (mThread == Thread.currentThread()) {
                Operation operation;
                try {
                    // Blocks until an operation arrives; the interrupt from stop() ends the worker
                    // here.
                    operation = mOperations.take();
                } catch (InterruptedException e) {
                    MCSLog.v("MCSMailRuQueue thread has been stopped");
                    break;
                }
                try {
                    String response = operation.execute();
                    // JSONObject cannot parse a top-level array, so the array is wrapped under the
                    // key "array" that onSuccess expects.
                    if (response.startsWith("[")) response = "{ array: " + response + "}";
                    operation.onSuccess(new JSONObject(response));
                } catch (IOException e) {
                    MCSLog.error("Fail to execute operation in MCSMailRuQueue", e);
                    operation.onError(new MCSocialException(e));
                } catch (Exception e) {
                    MCSLog.error("Fail to parse operation response in MCSMailRuQueue", e);
                    operation.onError(new MCSocialException(e));
                }
            }
        }
    }

    void add(Operation operation) {
        mOperations.add(operation);
    }

    synchronized void start() {
        if (mThread == null) {
            mThread = new Thread(new QueueRunnable());
            mThread.start();
        }
    }

    synchronized void stop() {
        if (mThread != null) {
            mThread.interrupt();
            // Clearing the field lets start() make a fresh worker at once; the old one sees it is
            // no longer mThread and exits.
            mThread = null;
        }
    }
}
