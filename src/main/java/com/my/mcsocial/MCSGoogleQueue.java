/*
 * Runs operations one at a time against a single GoogleApiClient. add queues an operation and
 * connects the client if it is not connected or connecting. onConnected starts one worker thread,
 * which takes operations in FIFO order. UI operations are posted to the main thread and the worker
 * blocks until each one returns, so operations never overlap; background operations run on the
 * worker itself with the main handler passed in. On connection failure, or on suspension while a
 * worker runs, the worker is stopped and every pending operation is reported through its
 * callbacks, then dropped. init must run before add, or add logs and discards the operation.
 */
package com.my.mcsocial;

import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

class MCSGoogleQueue implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Callbacks for an operation that is dropped without running. onConnectionFailed is used when
     * the client fails to connect, and onError when the connection is suspended.
     */
    interface GoogleOperation {
        void onConnectionFailed(ConnectionResult connectionResult);

        void onError(MCSocialException e);
    }

    interface GoogleUIOperation extends GoogleOperation {
        void execute(GoogleApiClient client);
    }


    interface GoogleBackgroundOperation extends GoogleOperation {
        void execute(GoogleApiClient client, Handler mainThreadHandler);
    }

    /**
     * FIFO list guarded by its own monitor. The worker removes from the head and add appends at
     * the tail.
     */
    private final List<GoogleOperation> mOperations = new LinkedList<GoogleOperation>();

    /**
     * The worker waits on this monitor while the list is empty, and add notifies it after
     * appending.
     */
    private final Object mEmptyLock = new Object();

    /**
     * Built when the queue is created, so MCSocial.getAppContext() must already return a context
     * at that point.
     */
    private final Handler mMainHandler = new Handler(MCSocial.getAppContext().getMainLooper());

    private GoogleApiClient mClient;

    private Thread mThread;

    /**
     * Synchronized with stopThread so at most one worker exists. Repeated onConnected calls while
     * a worker is running start nothing new.
     */
    private synchronized void startThread() {
        if (mThread == null) {
            mThread = new Thread(new QueueRunnable());
            mThread.start();
        }
    }

    /**
     * Returns true only when a worker was running. onConnectionSuspended relies on this to decide
     * whether to fail pending operations.
     */
    private synchronized boolean stopThread() {
        if (mThread == null) return false;
        mThread.interrupt();
        mThread = null;
        return true;
    }

    void add(GoogleOperation operation) {
        if (mClient == null) {
            MCSLog.error("Cannot add operation to MCSGoogleQueue because client is null");
            return;
        }
        MCSLog.v("Operation added to MCSGoogleQueue");
        synchronized (mOperations) {
            mOperations.add(operation);
        }

        // The notify comes after the append, so a worker woken here always finds the new
        // operation.
        synchronized (mEmptyLock) {
            mEmptyLock.notifyAll();
        }

        // The outcome arrives later through onConnected or onConnectionFailed. If the client is
        // already connected, the notify above is enough to get the operation run.
        if (!mClient.isConnected() && !mClient.isConnecting()) {
            mClient.connect();
        }
    }

    void connectApiClient() {
        if (mClient != null && !mClient.isConnected() && !mClient.isConnecting()) {
            mClient.connect();
        }
    }

    void disconnectApiClient() {
        if (mClient != null) {

            mClient.disconnect();
        }
    }

    /**
     * Replacing a client first stops the old worker and disconnects the old client. Queued
     * operations stay in the list and run once the new client connects.
     */
    void init(GoogleApiClient.Builder clientBuilder) {
        if (mClient != null) {
            stopThread();
            mClient.disconnect();
        }
        // Registered before build so that the new client's callbacks reach this queue.
        clientBuilder.addConnectionCallbacks(this);
        clientBuilder.addOnConnectionFailedListener(this);
        mClient = clientBuilder.build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        startThread();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        stopThread();
        synchronized (mOperations) {
            for (GoogleOperation operation : mOperations) {
                operation.onConnectionFailed(connectionResult);
            }
            mOperations.clear();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Pending operations are failed only if a worker was running; otherwise they stay queued
        // for the next connection.
        if (stopThread()) {
            synchronized (mOperations) {
                for (final GoogleOperation operation : mOperations) {
                    operation.onError(new MCSocialException(-1, "Google+ client's queue has stopped unexpectedly"));
                }
                mOperations.clear();
            }
        }

    }

    void stop() {
        stopThread();
    }

    private class QueueRunnable implements Runnable {

        @Override
        public void run() {
            // Checks that mThread is still this thread, so stopThread setting it to null, or to a
            // new worker, also ends the loop, not only the interrupt.
            while (mThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
                GoogleOperation operation = null;
                //Get operation.
                synchronized (mOperations) {
                    if (mOperations.size() > 0) {
                        // The head is taken and removed under the list lock, so add and the
                        // failure handlers never see it half-removed.
                        operation = mOperations.get(0);
                        mOperations.remove(0);
                    }
                }

                if (operation == null) {
                    try {
                        //Wait on empty lock. It will be unlock on adding next operation.
                        synchronized (mEmptyLock) {
                            // Checked again under the lock that add() notifies with, so an add
                            // since the check above is not missed.
                            if (mOperations.isEmpty()) mEmptyLock.wait();
                        }
                    } catch (InterruptedException e) {
                        MCSLog.v("MCSGoogleQueue thread has been stopped");
                        break;
                    }
                } else {
                    MCSLog.v("Executing operation in MCSGoogleQueue");
                    final GoogleOperation finalOperation = operation;
                    if (finalOperation instanceof GoogleUIOperation) {

                        //Execute operation in UI thread.
                        final CountDownLatch latch = new CountDownLatch(1);
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ((GoogleUIOperation) finalOperation).execute(mClient);
                                } catch (Exception e) {
                                    MCSLog.error("Fail to execute operation from Google+ client's queue.", e);
                                }
                                latch.countDown();
                            }
                        });
                        try {
                            // An interrupt here ends the loop, but the operation already posted
                            // may still run on the main thread.
                            latch.await();
                        } catch (InterruptedException e) {
                            MCSLog.v("MCSGoogleQueue thread has been stopped");
                            break;
                        }
                    } else if (finalOperation instanceof GoogleBackgroundOperation) {
                        // Only RuntimeException is caught, so an Error thrown by the operation
                        // ends the worker thread. An operation that implements neither
                        // sub-interface is removed without running.
                        try {
                            ((GoogleBackgroundOperation) finalOperation).execute(mClient, mMainHandler);
                        } catch (RuntimeException e) {
                            MCSLog.error("Fail to execute operation from Google+ client's queue.", e);
                        }
                    }
                }
            }
        }
    }
}
