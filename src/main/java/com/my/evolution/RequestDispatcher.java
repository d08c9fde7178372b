package com.my.evolution;

import org.json.JSONObject;

/**
 * Answers one request of the game; called off the UI thread, since it may block.
 */
public interface RequestDispatcher {
    /**
     * May block; UnityRequestsStub calls it on its worker thread.
     */
    void invoke(String method, JSONObject args, ResponseCallback cb);
}
