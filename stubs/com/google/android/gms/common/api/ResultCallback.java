// Stand-in for Google Play services (not to be had here): receives a call's outcome on the main thread.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
