// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had here): a Graph request, answered by the in-memory Graph off the main thread; its callback runs
// on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session mSession;
    private final String mGraphPath;
    private Bundle mParameters;
    private final HttpMethod mMethod;
    private final Callback mCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mParameters = parameters != null ? parameters : new Bundle();
        mMethod = httpMethod;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            public void onCompleted(Response response) {
                callback.onCompleted(response.getGraphObject() == null ? null : response.getGraphObject().cast(GraphUser.class), response);
            }
        });
    }

    public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
        return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
            public void onCompleted(Response response) {
                List<GraphUser> users = null;
                if (response.getGraphObject() != null) {
                    JSONArray data = (JSONArray) response.getGraphObject().getProperty("data");
                    users = new ArrayList<GraphUser>();
                    for (int i = 0; i < data.length(); i++) users.add(new GraphUser(data.optJSONObject(i)));
                }
                callback.onCompleted(users, response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Returns nothing and runs the request on a new Thread, while the SDK's executeAsync returns a
     * RequestAsyncTask.
     */
    public void executeAsync() {
        final String token = mSession.getAccessToken();
        new Thread(new Runnable() {
            public void run() {
                final Response response = Graph.get().execute(token, mGraphPath, mParameters, mMethod);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (mCallback != null) mCallback.onCompleted(response);
                    }
                });
            }
        }).start();
    }
}
