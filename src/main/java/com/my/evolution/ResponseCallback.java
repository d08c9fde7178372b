package com.my.evolution;

import org.json.JSONObject;

/**
 * The game's side of a request: a game script implements it to receive the answer.
 */
public interface ResponseCallback {
    /**
     * Called on the worker thread, not the UI thread.
     */
    void onSuccess(JSONObject result);

    void onError(Exception e);
}
