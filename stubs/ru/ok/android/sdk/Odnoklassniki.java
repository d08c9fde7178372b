// Stand-in for the Odnoklassniki Android SDK 1.x (a sign-in service; only 2.x, another API, is
// served): the app's connection to the
// network. Its API answers come from users and friends held in memory; tokens are kept in the
// app's preferences, and an expired access token answers error_code 102 until it is refreshed.
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Odnoklassniki {
    /** The device's user, who signs in, and friends. */
    public static final String ME = "5101";
    private static Odnoklassniki sInstance;
    private static final Map<String, JSONObject> sUsers = new LinkedHashMap<String, JSONObject>();
    private static final List<String> sFriends = Arrays.asList("5102", "5103");
    private static final Set<String> sLiveTokens = new HashSet<String>();
    private static final Map<String, String> sRefreshTokens = new HashMap<String, String>();
    private static long sNextId = 1;

    static {
        try {
            sUsers.put(ME, user(ME, "Nina", "Volkova", "female", "1992-07-14").put("location",
                    new JSONObject().put("country", "RUSSIA").put("city", "Kazan")));
            sUsers.put("5102", user("5102", "Boris", "Lebedev", "male", "03-21"));
            sUsers.put("5103", user("5103", "Olga", "Kuznetsova", "female", null));
            for (int i = 0; i < 150; i++) {
                String uid = String.valueOf(6000 + i);
                sUsers.put(uid, user(uid, "Player", uid, "male", null));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private final SharedPreferences mPrefs;
    private OkTokenRequestListener mListener;

    private static JSONObject user(String uid, String first, String last, String gender, String birthday) throws JSONException {
        JSONObject user = new JSONObject().put("uid", uid).put("first_name", first).put("last_name", last)
                .put("name", first + " " + last).put("gender", gender)
                .put("pic50x50", "").put("pic128x128", "").put("pic190x190", "").put("pic640x480", "");
        if (birthday != null) user.put("birthday", birthday);
        return user;
    }

    private Odnoklassniki(Context context) {
        mPrefs = context.getSharedPreferences("ok_sdk_tokens", Context.MODE_PRIVATE);
    }

    /**
     * The stub ignores appId, appSecret and appKey; the real SDK keeps them to identify the app to
     * the API and sign its requests.
     */
    public static Odnoklassniki createInstance(Context context, String appId, String appSecret, String appKey) {
        sInstance = new Odnoklassniki(context.getApplicationContext());
        return sInstance;
    }

    public static Odnoklassniki getInstance() {
        return sInstance;
    }

    public void setTokenRequestListener(OkTokenRequestListener listener) {
        mListener = listener;
    }

    public void removeTokenRequestListener() {
        mListener = null;
    }

    /** Opens the sign-in screen; the listener hears the user's answer. */
    public void requestAuthorization(Activity activity, boolean useWebAuthorization, String[] scopes) {
        // useWebAuthorization and scopes are ignored, and the stub opens its own local screen; the
        // real SDK asks Odnoklassniki for the given scopes.
        activity.startActivity(new Intent(activity, OkAuthActivity.class));
    }

    void onAuthorization(boolean allowed) {
        OkTokenRequestListener listener = mListener;
        if (!allowed) {
            if (listener != null) listener.onCancel();
            return;
        }
        String token = issueTokens(UUID.randomUUID().toString());
        if (listener != null) listener.onSuccess(token);
    }

    private String issueTokens(String refreshToken) {
        String access = UUID.randomUUID().toString();
        synchronized (Odnoklassniki.class) {
            sLiveTokens.add(access);
            sRefreshTokens.put(refreshToken, ME);
        }
        mPrefs.edit().putString("access_token", access).putString("refresh_token", refreshToken).commit();
        return access;
    }

    public void refreshToken(Context context) {
        String refresh = mPrefs.getString("refresh_token", null);
        boolean known;
        synchronized (Odnoklassniki.class) {
            known = refresh != null && sRefreshTokens.containsKey(refresh);
        }
        OkTokenRequestListener listener = mListener;
        if (!known) {
            if (listener != null) listener.onError();
            return;
        }
        String token = issueTokens(refresh);
        if (listener != null) listener.onSuccess(token);
    }

    public void clearTokens(Context context) {
        synchronized (Odnoklassniki.class) {
            sLiveTokens.remove(getCurrentAccessToken());
            sRefreshTokens.remove(mPrefs.getString("refresh_token", ""));
        }
        mPrefs.edit().clear().commit();
    }

    public boolean hasAccessToken() {
        return getCurrentAccessToken() != null;
    }

    public String getCurrentAccessToken() {
        return mPrefs.getString("access_token", null);
    }

    /** The stand-in's own call for a test or run: the current access token expires at the server. */
    public void expireAccessToken() {
        synchronized (Odnoklassniki.class) {
            sLiveTokens.remove(getCurrentAccessToken());
        }
    }

    public String request(String method, String httpMethod) throws IOException {
        return request(method, new HashMap<String, String>(), httpMethod);
    }

    /**
     * httpMethod is ignored, and nothing is sent or signed; the real SDK sends each call over HTTP
     * with that method.
     */
    public String request(String method, Map<String, String> params, String httpMethod) throws IOException {
        try {
            synchronized (Odnoklassniki.class) {
                if (!sLiveTokens.contains(getCurrentAccessToken())) {
                    return new JSONObject().put("error_code", 102).put("error_msg", "PARAM_SESSION_EXPIRED").toString();
                }
                if (method.equals("users.getCurrentUser")) return sUsers.get(ME).toString();
                if (method.equals("users.getInfo")) {
                    JSONArray users = new JSONArray();
                    for (String uid : String.valueOf(params.get("uids")).split(",")) {
                        if (sUsers.containsKey(uid)) users.put(sUsers.get(uid));
                    }
                    return users.toString();
                }
                if (method.equals("friends.get")) return new JSONArray(sFriends).toString();
                if (method.equals("share.addLink")) {
                    if (params.get("linkUrl") == null) {
                        return new JSONObject().put("error_code", 100).put("error_msg", "PARAM : linkUrl is missing").toString();
                    }
                    return new JSONObject().put("object_id", String.valueOf(700000 + sNextId++)).toString();
                }
                // Only the four methods above are answered here, and any other gets error_code 3,
                // though the real API serves many more.
                return new JSONObject().put("error_code", 3).put("error_msg", "METHOD : " + method).toString();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** friends.appInvite: friends are invited; anyone else comes back in "errors". */
    public String inviteFriends(Collection<String> uids, String text, String... devices) throws IOException {
        try {
            synchronized (Odnoklassniki.class) {
                if (!sLiveTokens.contains(getCurrentAccessToken())) {
                    return new JSONObject().put("error_code", 102).put("error_msg", "PARAM_SESSION_EXPIRED").toString();
                }
            }
            int count = 0;
            JSONArray errors = new JSONArray();
            for (String uid : uids == null ? Arrays.<String>asList() : uids) {
                if (sFriends.contains(uid)) count++;
                else errors.put(new JSONObject().put("uid", uid).put("error", "NOT_A_FRIEND"));
            }
            JSONObject reply = new JSONObject().put("count", count);
            if (errors.length() > 0) reply.put("errors", errors);
            return reply.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
