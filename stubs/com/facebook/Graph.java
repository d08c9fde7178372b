// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had here): the Graph held in memory: the device user ("me"), other users, friendships, tokens with
// their permissions, and the posts, photos, requests and open-graph actions the requests make.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Graph {
    public static final String ME = "100001";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 3600 * 1000;
    private static final Graph sGraph = new Graph();

    private final Map<String, JSONObject> mUsers = new LinkedHashMap<String, JSONObject>();
    private final Map<String, List<String>> mFriends = new HashMap<String, List<String>>();
    /**
     * Tokens map to their granted permissions and never expire here: execute checks only that a
     * token is known, while the Graph API rejects expired tokens.
     */
    private final Map<String, List<String>> mTokens = new HashMap<String, List<String>>();
    /** What the requests made: posts, photos, app requests and actions, by id. */
    private final Map<String, JSONObject> mObjects = new LinkedHashMap<String, JSONObject>();
    private long mNextId = 1;

    private Graph() {
        try {
            addUser(ME, "Alex", "Mitchell", "male", "04/25/1990", "Lisbon");
            addUser("100002", "Maria", "Silva", "female", "11/02", "Porto");
            addUser("100003", "Ivan", "Petrov", "male", null, null);
            addUser("100004", "Lena", "Berg", "female", null, null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mFriends.put(ME, new ArrayList<String>(java.util.Arrays.asList("100002", "100003")));
    }

    public static Graph get() {
        return sGraph;
    }

    private void addUser(String id, String first, String last, String gender, String birthday, String city) throws JSONException {
        JSONObject user = new JSONObject().put("id", id).put("name", first + " " + last)
                .put("first_name", first).put("last_name", last).put("gender", gender);
        if (birthday != null) user.put("birthday", birthday);
        if (city != null) user.put("location", new JSONObject().put("name", city));
        mUsers.put(id, user);
    }

    /** The device user signs in to the app: a token with the permissions asked for. */
    synchronized String issueToken(List<String> permissions) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, new ArrayList<String>(permissions));
        return token;
    }

    synchronized void grant(String token, List<String> permissions) {
        if (mTokens.containsKey(token)) mTokens.get(token).addAll(permissions);
    }

    synchronized void revoke(String token) {
        mTokens.remove(token);
    }

    static long tokenLifetimeMs() {
        return TOKEN_LIFETIME_MS;
    }

    /** A request's result: the object it made or read, or its error. */
    synchronized Response execute(String token, String path, Bundle params, HttpMethod method) {
        try {
            if (!mTokens.containsKey(token)) return error(400, 190, "Invalid OAuth access token.");
            String p = path.startsWith("/") ? path.substring(1) : path;
            if (method == HttpMethod.GET) {
                if (p.equals("me/friends")) {
                    JSONArray data = new JSONArray();
                    for (String id : mFriends.get(ME)) data.put(mUsers.get(id));
                    return new Response(new GraphObject(new JSONObject().put("data", data)), null);
                }
                // Any known token reads every stored field of any user, birthday and location
                // included, while the Graph API withholds a user's birthday without the
                // user_birthday permission.
                JSONObject object = p.equals("me") ? mUsers.get(ME) : mUsers.containsKey(p) ? mUsers.get(p) : mObjects.get(p);
                if (object == null) {
                    return error(400, 100, "Unsupported get request. Object with ID '" + p + "' does not exist");
                }
                return new Response(new GraphObject(object), null);
            }
            if (!mTokens.get(token).contains("publish_actions")) {
                return error(403, 200, "(#200) The user hasn't authorized the application to perform this action");
            }
            if (p.equals("me/feed")) {
                if (params.getString("message") == null && params.getString("link") == null) {
                    return error(400, 100, "Missing message or attachment");
                }
                return new Response(new GraphObject(new JSONObject().put("id", post(ME, params))), null);
            }
            if (p.equals("me/photos")) {
                if (params.getByteArray("picture") == null) return error(400, 324, "Requires upload file");
                String photoId = newId();
                mObjects.put(photoId, new JSONObject().put("id", photoId).put("from", ME)
                        .put("name", params.getString("message")).put("bytes", params.getByteArray("picture").length));
                return new Response(new GraphObject(new JSONObject().put("id", photoId).put("post_id", ME + "_" + photoId)), null);
            }
            if (p.startsWith("me/") && p.contains(":")) {
                String actionId = newId();
                JSONObject action = new JSONObject().put("id", actionId).put("type", p.substring(3)).put("from", ME);
                for (String key : params.keySet()) action.put(key, params.getString(key));
                mObjects.put(actionId, action);
                return new Response(new GraphObject(new JSONObject().put("id", actionId)), null);
            }
            return error(400, 2500, "Unknown path components: /" + p);
        } catch (JSONException e) {
            return error(500, 1, e.getMessage());
        }
    }

    private String newId() {
        return String.valueOf(900000 + mNextId++);
    }

    /** A post on the wall of "to" (or the author's own); its id is "wallOwner_n". */
    public synchronized String post(String from, Bundle params) throws JSONException {
        String wall = params.getString("to") != null ? params.getString("to") : from;
        String id = wall + "_" + newId();
        JSONObject post = new JSONObject().put("id", id).put("from", from).put("to", wall);
        for (String key : new String[] {"message", "name", "caption", "description", "link", "picture"}) {
            if (params.getString(key) != null) post.put(key, params.getString(key));
        }
        mObjects.put(id, post);
        return id;
    }

    /** An app request sent to the given users, or to all friends when none is given. */
    public synchronized Bundle appRequest(Bundle params) throws JSONException {
        List<String> to = new ArrayList<String>();
        if (params.getString("to") != null) {
            for (String id : params.getString("to").split(",")) to.add(id.trim());
        } else {
            to.addAll(mFriends.get(ME));
        }
        String id = newId();
        mObjects.put(id, new JSONObject().put("id", id).put("from", ME).put("message", params.getString("message"))
                .put("data", params.getString("data")).put("to", new JSONArray(to)));
        Bundle values = new Bundle();
        values.putString("request", id);
        for (int i = 0; i < to.size(); i++) values.putString("to[" + i + "]", to.get(i));
        return values;
    }

    boolean isValid(String token) {
        return mTokens.containsKey(token);
    }

    /** An object the requests made, for a test or run to look at. */
    public synchronized JSONObject object(String id) {
        return mObjects.get(id);
    }

    private static Response error(int status, int code, String message) {
        return new Response(null, new FacebookRequestError(status, code, message));
    }
}
