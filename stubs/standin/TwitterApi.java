// Stand-in for Twitter's OAuth 1.0a and REST 1.1 API (a sign-in service, not to be had here), as
// twitter4j calls it: request token, the authorization page, access token, users, follower and
// following ids with cursors, statuses (with and without media) and direct messages, from users,
// follows, statuses and messages held in memory. Served under /api.twitter.com/.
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
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterApi implements HttpHandler {
    /** The device's Twitter user, who signs in on the authorization page. */
    public static final long ME = 20001;
    /**
     * Follower and following ids come two to a page here, where Twitter gives up to 5000 per page;
     * the cursors are plain list indexes, not Twitter's opaque cursor values.
     */
    private static final int IDS_PAGE = 2;
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final Map<String, String> apps = new HashMap<String, String>();
    private final Map<Long, JSONObject> users = new LinkedHashMap<Long, JSONObject>();
    private final Map<Long, List<Long>> followers = new HashMap<Long, List<Long>>();
    private final Map<Long, List<Long>> followings = new HashMap<Long, List<Long>>();
    /** Request token: its callback and, once the user allowed it, its verifier. */
    private final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
    private final Map<String, Long> accessTokens = new HashMap<String, Long>();
    private final List<JSONObject> statuses = new ArrayList<JSONObject>();
    private final List<JSONObject> messages = new ArrayList<JSONObject>();
    private long nextId = 1;

    TwitterApi() {
        try {
            addUser(ME, "alex_t", "Alex T", "Lisbon");
            addUser(20002, "maria_s", "Maria S", "Porto");
            addUser(20003, "ivan_p", "Ivan P", "");
            addUser(20004, "lena_b", "Lena B", "");
            addUser(20005, "game_news", "Game News", "");
            for (long id = 30000; id < 30150; id++) addUser(id, "player" + id, "Player " + id, "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        followers.put(ME, Arrays.asList(20002L, 20003L, 20004L));
        followings.put(ME, Arrays.asList(20003L, 20005L));
    }

    private void addUser(long id, String screenName, String name, String location) throws JSONException {
        users.put(id, new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("screen_name", screenName)
                .put("name", name).put("location", location)
                .put("profile_image_url", "http://127.0.0.1/avatars/" + id + "_normal.png"));
    }

    /** An app: its consumer key and secret. */
    public synchronized void addApp(String consumerKey, String consumerSecret) {
        apps.put(consumerKey, consumerSecret);
    }

    public synchronized List<JSONObject> statuses() {
        return new ArrayList<JSONObject>(statuses);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api.twitter.com/".length());
        Map<String, String> p = new HashMap<String, String>();
        StandInServer.parse(ex.getRequestURI().getRawQuery(), p);
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String body = "POST".equals(ex.getRequestMethod()) ? readLatin1(ex) : "";
        if (contentType.startsWith("application/x-www-form-urlencoded")) StandInServer.parse(body, p);
        Map<String, String> oauth = new HashMap<String, String>();
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            Matcher m = OAUTH_PARAM.matcher(authorization);
            while (m.find()) oauth.put(m.group(1), java.net.URLDecoder.decode(m.group(2), "UTF-8"));
        }
        try {
            synchronized (this) {
                if (path.equals("oauth/authorize")) {
                    authorizePage(ex, p.get("oauth_token"));
                    return;
                }
                // Only the consumer key and, further on, the token are looked up; the OAuth
                // signature, timestamp and nonce are never checked and the token secrets handed
                // out are never used, unlike Twitter, which rejects any request whose OAuth 1.0a
                // signature does not verify.
                if (!apps.containsKey(oauth.get("oauth_consumer_key"))) {
                    error(ex, 401, 32, "Could not authenticate you.");
                } else if (path.equals("oauth/request_token")) {
                    String token = UUID.randomUUID().toString();
                    String callback = oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : p.get("oauth_callback");
                    requestTokens.put(token, new String[] {callback, null});
                    form(ex, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
                } else if (path.equals("oauth/access_token")) {
                    String[] request = requestTokens.remove(oauth.get("oauth_token"));
                    String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : p.get("oauth_verifier");
                    if (request == null || request[1] == null || !request[1].equals(verifier)) {
                        error(ex, 401, 89, "Invalid or expired token.");
                    } else {
                        // The access token always belongs to ME, because the authorization page
                        // has no sign-in step, while Twitter issues it for whichever account
                        // approved the app.
                        String token = ME + "-" + UUID.randomUUID().toString().replace("-", "");
                        accessTokens.put(token, ME);
                        form(ex, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
                                + "&user_id=" + ME + "&screen_name=" + users.get(ME).getString("screen_name"));
                    }
                } else if (!accessTokens.containsKey(oauth.get("oauth_token"))) {
                    error(ex, 401, 89, "Invalid or expired token.");
                } else {
                    rest(ex, path, p, accessTokens.get(oauth.get("oauth_token")), contentType, body);
                }
            }
        } catch (JSONException e) {
            error(ex, 500, 131, e.getMessage());
        }
    }

    /** The user's choice: Authorize sends the browser to the callback with a verifier, Cancel with denied. */
    private void authorizePage(HttpExchange ex, String token) throws IOException {
        String[] request = requestTokens.get(token);
        if (request == null) {
            StandInServer.send(ex, 404, "Unknown request token");
            return;
        }
        request[1] = UUID.randomUUID().toString();
        String sep = request[0].contains("?") ? "&" : "?";
        String allow = request[0] + sep + "oauth_token=" + token + "&oauth_verifier=" + request[1];
        String deny = request[0] + sep + "denied=" + token;
        ex.getResponseHeaders().add("Content-Type", "text/html");
        StandInServer.send(ex, 200, "<html><body><p>Authorize the app to use your account?</p>"
                + "<a id=\"allow\" href=\"" + allow + "\">Authorize app</a> <a id=\"deny\" href=\"" + deny + "\">Cancel</a></body></html>");
    }

    private void rest(HttpExchange ex, String path, Map<String, String> p, long me, String contentType, String body)
            throws IOException, JSONException {
        if (path.equals("1.1/users/show.json")) {
            JSONObject user = users.get(Long.parseLong(p.get("user_id")));
            if (user == null) error(ex, 404, 34, "Sorry, that page does not exist.");
            else json(ex, user);
        } else if (path.equals("1.1/users/lookup.json")) {
            JSONArray found = new JSONArray();
            for (String id : p.get("user_id").split(",")) {
                if (users.containsKey(Long.parseLong(id))) found.put(users.get(Long.parseLong(id)));
            }
            if (found.length() == 0) error(ex, 404, 17, "No user matches for specified terms.");
            else json(ex, found);
        } else if (path.equals("1.1/followers/ids.json") || path.equals("1.1/friends/ids.json")) {
            List<Long> all = (path.startsWith("1.1/followers") ? followers : followings).get(me);
            if (all == null) all = new ArrayList<Long>();
            long cursor = Long.parseLong(p.containsKey("cursor") ? p.get("cursor") : "-1");
            int from = cursor <= 0 ? 0 : (int) cursor;
            int to = Math.min(all.size(), from + IDS_PAGE);
            json(ex, new JSONObject().put("ids", new JSONArray(all.subList(from, to)))
                    .put("next_cursor", to < all.size() ? to : 0).put("previous_cursor", from == 0 ? 0 : -from));
        } else if (path.equals("1.1/statuses/update.json") || path.equals("1.1/statuses/update_with_media.json")) {
            String text = p.get("status");
            long media = 0;
            if (contentType.startsWith("multipart/form-data")) {
                Map<String, String> parts = multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
                text = parts.get("status");
                media = parts.containsKey("media[]") ? parts.get("media[]").length() : 0;
            }
            if (text == null || text.isEmpty()) {
                error(ex, 403, 170, "Missing required parameter: status.");
                return;
            }
            // media_bytes, the upload's length, is a field of this stub only; Twitter reports
            // uploaded media as entities in the returned status instead.
            JSONObject status = new JSONObject().put("id", nextId).put("id_str", String.valueOf(nextId)).put("text", text)
                    .put("created_at", postedAt()).put("user", users.get(me)).put("media_bytes", media);
            nextId++;
            statuses.add(status);
            json(ex, status);
        } else if (path.equals("1.1/direct_messages/events/new.json")) {
            JSONObject create = new JSONObject(body).getJSONObject("event").getJSONObject("message_create");
            long to = Long.parseLong(create.getJSONObject("target").getString("recipient_id"));
            // The recipient only has to exist here, though the error message speaks of following;
            // Twitter decides by the recipient's follows and message settings.
            if (!users.containsKey(to)) {
                error(ex, 403, 150, "You cannot send messages to users who are not following you.");
                return;
            }
            create.put("sender_id", String.valueOf(me));
            create.getJSONObject("message_data").put("entities", new JSONObject().put("hashtags", new JSONArray())
                    .put("symbols", new JSONArray()).put("user_mentions", new JSONArray()).put("urls", new JSONArray()));
            JSONObject event = new JSONObject().put("type", "message_create").put("id", String.valueOf(nextId++))
                    .put("created_timestamp", String.valueOf(System.currentTimeMillis())).put("message_create", create);
            messages.add(event);
            json(ex, new JSONObject().put("event", event));
        } else {
            error(ex, 404, 34, "Sorry, that page does not exist.");
        }
    }

    /** Now, as Twitter writes a status's time. */
    private static String postedAt() {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", java.util.Locale.ENGLISH);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date());
    }

    /** The text fields of a multipart body, and each file part's bytes as Latin-1 text. */
    private static Map<String, String> multipart(String body, String boundary) {
        Map<String, String> parts = new HashMap<String, String>();
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) continue;
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(name.group(1), content);
        }
        if (parts.containsKey("status")) {
            try {
                parts.put("status", new String(parts.get("status").getBytes("ISO-8859-1"), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return parts;
    }

    private static String readLatin1(HttpExchange ex) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = ex.getRequestBody().read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("ISO-8859-1");
    }


    private static void form(HttpExchange ex, String body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        StandInServer.send(ex, 200, body);
    }

    private static void json(HttpExchange ex, Object body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        StandInServer.send(ex, 200, body.toString());
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        StandInServer.send(ex, status, "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}");
    }

    /** The twitter4j settings that point it at this server. */
    public static void pointTwitter4jAt(String baseUrl) {
        String base = baseUrl + "/api.twitter.com/";
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
    }
}
