// Stand-in for the social networks' HTTP APIs that the social SDK calls (sign-in services, not to
// be had here): Mail.ru (authorization page, oauth/token, the REST platform API with its sig
// check), My.com (the sign-in page where a user is picked, token, check) and Google's people list (the people the
// token's account sees, from the Play services stand-in's own data). Users, tokens and posts are held in
// memory. Each service is served under its original host name: /<host>/<path>.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialApis implements HttpHandler {
    /** The device's Mail.ru user, who signs in on the authorization page, and friends. */
    public static final String MAILRU_ME = "1001";
    static final String[] HOSTS = {"connect.mail.ru", "appsmail.ru", "www.appsmail.ru", "account.my.com", "o2-ac.my.com",
            "www.googleapis.com"};

    private final Map<String, String> mailRuApps = new HashMap<String, String>();
    private final Map<String, JSONObject> mailRuUsers = new LinkedHashMap<String, JSONObject>();
    private final Map<String, List<String>> mailRuFriends = new HashMap<String, List<String>>();
    private final Map<String, Object[]> mailRuTokens = new HashMap<String, Object[]>();
    private final Map<String, String> mailRuRefresh = new HashMap<String, String>();
    private final List<JSONObject> mailRuPosts = new ArrayList<JSONObject>();
    private long mailRuTokenLifetime = 86400;

    private final Map<String, String> myComClients = new HashMap<String, String>();
    private final Map<String, JSONObject> myComUsers = new LinkedHashMap<String, JSONObject>();
    /** Each code's client id and the user who signed in. */
    private final Map<String, String[]> myComCodes = new HashMap<String, String[]>();
    private final Map<String, String> myComTokens = new HashMap<String, String>();
    private long nextId = 1;

    SocialApis() {
        try {
            mailRuUsers.put("1001", new JSONObject().put("uid", "1001").put("first_name", "Oleg").put("last_name", "Ivanov")
                    .put("nick", "oleg").put("sex", 0).put("birthday", "12.03.1988")
                    .put("location", new JSONObject().put("country", new JSONObject().put("name", "Russia"))
                            .put("city", new JSONObject().put("name", "Moscow"))));
            mailRuUsers.put("1002", new JSONObject().put("uid", "1002").put("first_name", "Anna").put("last_name", "Smirnova").put("sex", 1));
            mailRuUsers.put("1003", new JSONObject().put("uid", "1003").put("first_name", "Pavel").put("last_name", "Orlov").put("sex", 0));
            for (int i = 0; i < 250; i++) {
                String uid = String.valueOf(5000 + i);
                mailRuUsers.put(uid, new JSONObject().put("uid", uid).put("first_name", "Player").put("last_name", uid));
            }
            myComUsers.put("mc-501", new JSONObject().put("uid", "mc-501").put("name", "Oleg Ivanov").put("email", "oleg@example.com"));
            myComUsers.put("mc-502", new JSONObject().put("uid", "mc-502").put("name", "Anna Smirnova").put("email", "anna@example.com"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mailRuFriends.put(MAILRU_ME, Arrays.asList("1002", "1003"));
    }

    /** A Mail.ru app: its id and the private key that signs its requests. */
    public synchronized void addMailRuApp(String appId, String privateKey) {
        mailRuApps.put(appId, privateKey);
    }

    /** How long the Mail.ru access tokens issued from now on live, in seconds. */
    public synchronized void setMailRuTokenLifetime(long seconds) {
        mailRuTokenLifetime = seconds;
    }

    /** A My.com client: its id and secret. */
    public synchronized void addMyComClient(String clientId, String secret) {
        myComClients.put(clientId, secret);
    }

    /** The posts made on Mail.ru (stream and guestbook), as the API received them. */
    public synchronized List<JSONObject> mailRuPosts() {
        return new ArrayList<JSONObject>(mailRuPosts);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new TreeMap<String, String>();
        StandInServer.parse(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equals(ex.getRequestMethod())) StandInServer.parse(StandInServer.readBody(ex), p);
        String path = ex.getRequestURI().getPath();
        try {
            synchronized (this) {
                // The device user MAILRU_ME is signed in at once, with no sign-in or consent page
                // shown, unlike the real Mail.ru authorization page; the tokens go back in the
                // redirect's fragment.
                if (path.startsWith("/connect.mail.ru/oauth/authorize")) {
                    redirect(ex, p.get("redirect_uri") + "#" + mailRuAuthorize(p));
                } else if (path.startsWith("/appsmail.ru/oauth/token")) {
                    json(ex, mailRuRefresh(p));
                } else if (path.startsWith("/www.appsmail.ru/platform/api")) {
                    json(ex, mailRuApi(p));
                } else if (path.startsWith("/account.my.com/oauth2") && p.containsKey("uid")) {
                    redirect(ex, p.get("redirect_uri") + "?" + myComAuthorize(p));
                } else if (path.startsWith("/account.my.com/oauth2")) {
                    // The sign-in page lets a user be picked from a list of links with no password
                    // asked, unlike My.com's own sign-in page.
                    myComSignIn(ex);
                } else if (path.startsWith("/o2-ac.my.com/token")) {
                    json(ex, myComToken(ex.getRequestHeaders().getFirst("Authorization"), p));
                } else if (path.startsWith("/o2-ac.my.com/check")) {
                    json(ex, myComCheck(p));
                } else if (path.equals("/www.googleapis.com/plus/v1/people/me/people/visible")) {
                    // The people list gives one page of bare ids, with no next page token and no
                    // names or images, unlike Google's people list, which pages its results and
                    // returns full person resources.
                    String account = com.google.android.gms.auth.GoogleAuthUtil.accountForToken(p.get("access_token"));
                    if (account == null) {
                        StandInServer.send(ex, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
                        return;
                    }
                    JSONArray items = new JSONArray();
                    for (String id : com.google.android.gms.plus.People.visibleIds(account)) items.put(new JSONObject().put("id", id));
                    json(ex, new JSONObject().put("items", items));
                } else {
                    StandInServer.send(ex, 404, "not found");
                }
            }
        } catch (JSONException e) {
            StandInServer.send(ex, 500, e.getMessage());
        }
    }


    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        StandInServer.send(ex, 302, "");
    }

    private static void json(HttpExchange ex, Object body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/json");
        StandInServer.send(ex, 200, body.toString());
    }

    private String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String mailRuTokens(String uid) throws IOException {
        String access = newToken(), refresh = newToken();
        mailRuTokens.put(access, new Object[] {uid, System.currentTimeMillis() / 1000 + mailRuTokenLifetime});
        mailRuRefresh.put(refresh, uid);
        return "access_token=" + access + "&refresh_token=" + refresh + "&expires_in=" + mailRuTokenLifetime
                + "&x_mailru_vid=" + URLEncoder.encode(uid, "UTF-8");
    }

    /** The device user signs in: the redirect's fragment carries the tokens. */
    private String mailRuAuthorize(Map<String, String> p) throws IOException {
        if (!mailRuApps.containsKey(p.get("client_id"))) return "error=invalid_client";
        return mailRuTokens(MAILRU_ME);
    }

    private JSONObject mailRuRefresh(Map<String, String> p) throws IOException, JSONException {
        String key = mailRuApps.get(p.get("client_id"));
        String uid = mailRuRefresh.get(p.get("refresh_token"));
        if (key == null || !key.equals(p.get("client_secret")) || uid == null) {
            return new JSONObject().put("error", "invalid_grant");
        }
        JSONObject reply = new JSONObject();
        Map<String, String> fields = new HashMap<String, String>();
        StandInServer.parse(mailRuTokens(uid), fields);
        for (Map.Entry<String, String> e : fields.entrySet()) reply.put(e.getKey(), e.getValue());
        reply.put("expires_in", mailRuTokenLifetime);
        return reply;
    }

    private static JSONObject mailRuError(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message));
    }

    /** The REST API: the session key names the user, whose id starts the signed string. */
    private Object mailRuApi(Map<String, String> p) throws JSONException {
        String key = mailRuApps.get(p.get("app_id"));
        if (key == null) return mailRuError(101, "Application lookup failed");
        Object[] token = mailRuTokens.get(p.get("session_key"));
        if (token == null || (Long) token[1] <= System.currentTimeMillis() / 1000) {
            return mailRuError(102, "Session key invalid or expired");
        }
        String uid = (String) token[0];
        StringBuilder signed = new StringBuilder(uid);
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("sig")) signed.append(e.getKey()).append('=').append(e.getValue());
        }
        if (!GameCenter.md5(signed.append(key).toString()).equals(p.get("sig"))) return mailRuError(104, "Signature is invalid");
        String method = String.valueOf(p.get("method"));
        if (method.equals("users.getInfo")) {
            JSONArray users = new JSONArray();
            for (String id : String.valueOf(p.get("uids")).split(",")) {
                if (mailRuUsers.containsKey(id)) users.put(mailRuUsers.get(id));
            }
            return users;
        }
        if (method.equals("friends.get")) {
            List<String> friends = mailRuFriends.get(uid);
            return new JSONArray(friends == null ? new ArrayList<String>() : friends);
        }
        if (method.equals("stream.post") || method.equals("guestbook.post")) {
            boolean guestbook = method.equals("guestbook.post");
            if (guestbook && !mailRuUsers.containsKey(p.get("uid"))) return mailRuError(202, "User not found");
            String id = String.valueOf(nextId++);
            JSONObject post = new JSONObject(p).put("id", id).put("author", uid);
            post.remove("sig");
            post.remove("session_key");
            mailRuPosts.add(post);
            return guestbook ? new JSONObject().put("post", id) : new JSONArray().put(new JSONObject().put("id", id));
        }
        return mailRuError(3, "Unknown method " + method);
    }

    /** The sign-in page: the user picks a My.com user, whose link comes back here with its uid. */
    private void myComSignIn(HttpExchange ex) throws IOException {
        StringBuilder page = new StringBuilder("<html><body>");
        String self = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + "&uid=";
        for (JSONObject user : myComUsers.values()) {
            page.append("<a id=\"").append(user.optString("uid")).append("\" href=\"").append(self).append(user.optString("uid"))
                    .append("\">").append(user.optString("name")).append("</a> ");
        }
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        StandInServer.send(ex, 200, page.append("</body></html>").toString());
    }

    private String myComAuthorize(Map<String, String> p) {
        if (!myComClients.containsKey(p.get("client_id")) || !myComUsers.containsKey(p.get("uid"))) return "error=invalid_client";
        String code = newToken();
        myComCodes.put(code, new String[] {p.get("client_id"), p.get("uid")});
        return "code=" + code;
    }

    private JSONObject myComToken(String authorization, Map<String, String> p) throws JSONException, IOException {
        String[] grant = myComCodes.remove(p.get("code"));
        String client = grant == null ? null : grant[0];
        String expected = client == null ? null : "Basic " + java.util.Base64.getEncoder()
                .encodeToString((client + ":" + myComClients.get(client)).getBytes("UTF-8"));
        if (client == null || !expected.equals(authorization)) return new JSONObject().put("error", "invalid_grant");
        String access = newToken();
        myComTokens.put(access, grant[1]);
        return new JSONObject().put("access_token", access).put("refresh_token", newToken()).put("expires_in", 3600);
    }

    private JSONObject myComCheck(Map<String, String> p) throws JSONException {
        String uid = myComTokens.get(p.get("access_token"));
        if (uid == null) return new JSONObject().put("error", "invalid_token");
        return myComUsers.get(uid);
    }
}
