// Stand-in for the game-center server's API (a game's server, not rebuilt here): checks each
// request's signature and answers the actions the game-center client sends, from players, tokens,
// leaderboards, achievements, match requests, matches and saves held in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameCenter implements HttpHandler {
    private static final long TOKEN_LIFETIME_SEC = 30L * 24 * 3600;

    private final Map<String, String> secrets = new HashMap<String, String>();
    private final Map<Long, JSONObject> players = new LinkedHashMap<Long, JSONObject>();
    private final Map<String, JSONObject> leaderboards = new LinkedHashMap<String, JSONObject>();
    private final Map<String, Map<Long, long[]>> scores = new HashMap<String, Map<Long, long[]>>();
    private final Map<String, Boolean> achievements = new LinkedHashMap<String, Boolean>();
    private final Map<String, Map<Long, long[]>> progress = new HashMap<String, Map<Long, long[]>>();
    private final Map<Long, JSONObject> requests = new LinkedHashMap<Long, JSONObject>();
    private final Map<Long, JSONObject> rounds = new LinkedHashMap<Long, JSONObject>();
    private final Map<String, JSONObject> saves = new HashMap<String, JSONObject>();
    private long nextId = 1000;

    /** An error the client reads from the envelope: a status and its message. */
    private static class Failure extends Exception {
        final int status;
        final JSONObject data;

        Failure(int status, String message, JSONObject data) {
            super(message);
            this.status = status;
            this.data = data;
        }
    }

    public GameCenter() {
        try {
            leaderboards.put("best_score", new JSONObject().put("code", "best_score").put("asc", 0)
                    .put("change", 1).put("day", 1).put("week", 1).put("month", 1)
                    .put("description", new JSONObject().put("en", new JSONObject()
                            .put("title", "Best score").put("description", "Highest score in one game").put("icon", ""))));
            leaderboards.put("fastest_win", new JSONObject().put("code", "fastest_win").put("asc", 1)
                    .put("change", 1).put("description", new JSONObject().put("en", new JSONObject()
                            .put("title", "Fastest win").put("description", "Seconds to win").put("icon", ""))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        achievements.put("first_win", false);
        achievements.put("daily_win", true);
    }

    /** A game the server knows, with the secret its requests are signed with. */
    public synchronized void addGame(long gameId, String secret) {
        secrets.put(String.valueOf(gameId), secret);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = new TreeMap<String, String>();
        StandInServer.parse(ex.getRequestURI().getRawQuery(), params);
        if ("POST".equals(ex.getRequestMethod())) {
            StandInServer.parse(StandInServer.readBody(ex), params);
        }
        String body;
        try {
            JSONObject reply = new JSONObject();
            try {
                Object data = answer(params);
                reply.put("status", 0).put("data", data);
            } catch (Failure f) {
                reply.put("status", f.status).put("error", f.getMessage());
                if (f.status > 0) reply.put("data", f.data == null ? new JSONObject() : f.data);
            }
            body = reply.toString();
        } catch (JSONException e) {
            body = "{\"status\":-1,\"error\":\"" + e.getMessage() + "\"}";
        }
        ex.getResponseHeaders().add("Content-Type", "application/json");
        StandInServer.send(ex, 200, body);
    }


    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private long num(Map<String, String> p, String key) throws Failure {
        try {
            return Long.parseLong(p.get(key));
        } catch (RuntimeException e) {
            throw new Failure(-3, "bad or missing parameter " + key, null);
        }
    }

    private synchronized Object answer(Map<String, String> p) throws Failure, JSONException {
        String secret = secrets.get(p.get("game_id"));
        if (secret == null) throw new Failure(-1, "unknown game", null);
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("hash")) signed.append(e.getKey()).append('=').append(e.getValue());
        }
        if (!md5(signed.append(secret).toString()).equals(p.get("hash"))) throw new Failure(-1, "wrong hash", null);

        String action = String.valueOf(p.get("action"));
        JSONObject me = null;
        if (p.containsKey("mcgc_id")) {
            me = players.get(num(p, "mcgc_id"));
            if (me == null || !me.optString("token").equals(p.get("mcgc_token")) || me.optLong("expire_date") <= now()) {
                throw new Failure(-2, "invalid session", null);
            }
        }
        if (action.equals("auth")) return auth(p, me);
        if (action.equals("rating_artikul_list")) return new JSONArray(leaderboards.values());
        if (me == null) throw new Failure(-2, "invalid session", null);
        long myId = me.getLong("id");
        if (action.equals("user_info")) {
            JSONArray list = new JSONArray();
            for (String id : p.get("user_ids").split(",")) {
                JSONObject player = id.isEmpty() ? null : players.get(Long.parseLong(id));
                if (player != null) list.put(publicPlayer(player));
            }
            return list;
        }
        if (action.equals("user_change")) {
            for (String key : new String[] {"first_name", "last_name", "nick_name", "email", "locale", "avatar"}) {
                if (p.containsKey(key)) me.put(key, p.get(key));
            }
            if (p.containsKey("gender")) me.put("gender", num(p, "gender"));
            if (p.containsKey("birthday")) me.put("birthday", num(p, "birthday"));
            return publicPlayer(me);
        }
        if (action.startsWith("rating_")) return rating(action, p, myId);
        if (action.startsWith("achievement_")) return achievement(action, p, myId);
        if (action.startsWith("game_request_")) return matchRequest(action, p, myId);
        if (action.startsWith("round")) return round(action, p, myId);
        if (action.startsWith("save_")) return save(action, p, myId);
        throw new Failure(-4, "unknown action " + action, null);
    }

    private static JSONObject publicPlayer(JSONObject player) throws JSONException {
        JSONObject copy = new JSONObject(player.toString());
        copy.remove("token");
        copy.remove("expire_date");
        return copy;
    }

    /** Social login (finds or creates the player), silent re-login, or linking a social. */
    private JSONObject auth(Map<String, String> p, JSONObject me) throws Failure, JSONException {
        String social = p.get("social"), socialId = p.get("social_id");
        if (social != null && socialId != null) {
            JSONObject owner = null;
            for (JSONObject player : players.values()) {
                JSONArray ids = player.getJSONObject("socials").optJSONArray(social);
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    if (socialId.equals(ids.getString(i))) owner = player;
                }
            }
            if (me != null && owner != null && owner != me) throw new Failure(-5, "social belongs to another player", null);
            if (me == null) me = owner;
            if (me == null) {
                long id = nextId++;
                me = new JSONObject().put("id", id).put("first_name", "").put("last_name", "")
                        .put("nick_name", "player" + id).put("email", "").put("locale", "en").put("gender", 0)
                        .put("birthday", 0).put("avatar", "").put("socials", new JSONObject());
                players.put(id, me);
            }
            JSONObject socials = me.getJSONObject("socials");
            if (socials.optJSONArray(social) == null) socials.put(social, new JSONArray());
            JSONArray ids = socials.getJSONArray(social);
            boolean known = false;
            for (int i = 0; i < ids.length(); i++) known |= socialId.equals(ids.getString(i));
            if (!known) ids.put(socialId);
            if (!me.has("token")) me.put("token", UUID.randomUUID().toString());
        } else if (me == null) {
            throw new Failure(-3, "no credentials", null);
        }
        me.put("expire_date", now() + TOKEN_LIFETIME_SEC);
        return me;
    }

    private List<Map.Entry<Long, long[]>> ranking(String code, String type) throws Failure {
        JSONObject board = leaderboards.get(code);
        if (board == null) throw new Failure(-6, "unknown leaderboard " + code, null);
        long period = "day".equals(type) ? 86400 : "week".equals(type) ? 7 * 86400 : "month".equals(type) ? 30 * 86400 : 0;
        List<Map.Entry<Long, long[]>> list = new ArrayList<Map.Entry<Long, long[]>>();
        Map<Long, long[]> board_scores = scores.containsKey(code) ? scores.get(code) : new HashMap<Long, long[]>();
        for (Map.Entry<Long, long[]> e : board_scores.entrySet()) {
            if (period == 0 || e.getValue()[1] > now() - period) list.add(e);
        }
        final boolean asc = board.optInt("asc", 1) == 1;
        Collections.sort(list, new Comparator<Map.Entry<Long, long[]>>() {
            public int compare(Map.Entry<Long, long[]> a, Map.Entry<Long, long[]> b) {
                int c = Long.compare(a.getValue()[0], b.getValue()[0]);
                return asc ? c : -c;
            }
        });
        return list;
    }

    private Object rating(String action, Map<String, String> p, long myId) throws Failure, JSONException {
        String code = p.get("rating");
        List<Map.Entry<Long, long[]>> list = ranking(code, p.get("type"));
        if (action.equals("rating_set")) {
            long value = num(p, "value");
            if (!scores.containsKey(code)) scores.put(code, new HashMap<Long, long[]>());
            long[] old = scores.get(code).get(myId);
            boolean asc = leaderboards.get(code).optInt("asc", 1) == 1;
            if (old == null || (asc ? value < old[0] : value > old[0])) {
                scores.get(code).put(myId, new long[] {value, now()});
            }
            return new JSONObject();
        }
        JSONArray rating = new JSONArray();
        if (action.equals("rating_top_list")) {
            long place = Math.max(1, num(p, "place"));
            long limit = num(p, "limit");
            for (long i = place; i < place + limit && i <= list.size(); i++) {
                rating.put(score(list.get((int) i - 1), i));
            }
        } else if (action.equals("rating_user_list")) {
            List<String> ids = java.util.Arrays.asList(p.get("user_ids").split(","));
            for (int i = 0; i < list.size(); i++) {
                if (ids.contains(String.valueOf(list.get(i).getKey()))) rating.put(score(list.get(i), i + 1));
            }
        } else {
            throw new Failure(-4, "unknown action " + action, null);
        }
        return new JSONObject().put("code", code).put("type", p.get("type")).put("count", list.size()).put("rating", rating);
    }

    private static JSONObject score(Map.Entry<Long, long[]> e, long place) throws JSONException {
        return new JSONObject().put("id", e.getKey()).put("value", e.getValue()[0]).put("place", place).put("stime", e.getValue()[1]);
    }

    /** Progress entries are {progress, count, unlock time}. */
    private Object achievement(String action, Map<String, String> p, long myId) throws Failure, JSONException {
        if (action.equals("achievement_artikul_list")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Boolean> a : achievements.entrySet()) {
                list.put(new JSONObject().put("code", a.getKey()).put("repeatable", a.getValue() ? 1 : 0));
            }
            return list;
        }
        if (action.equals("achievement_set")) {
            String code = p.get("achievement");
            if (!achievements.containsKey(code)) throw new Failure(-6, "unknown achievement " + code, null);
            if (!progress.containsKey(code)) progress.put(code, new HashMap<Long, long[]>());
            long[] entry = progress.get(code).get(myId);
            if (entry == null) progress.get(code).put(myId, entry = new long[3]);
            long value = Math.max(0, Math.min(100, num(p, "progress")));
            if (value == 100) {
                entry[1] = achievements.get(code) ? entry[1] + 1 : 1;
                if (entry[2] == 0) entry[2] = now();
            }
            entry[0] = value;
            return new JSONObject();
        }
        if (action.equals("achievement_list")) {
            JSONArray list = new JSONArray();
            for (String code : achievements.keySet()) {
                JSONObject item = new JSONObject().put("code", code);
                long[] entry = progress.containsKey(code) ? progress.get(code).get(myId) : null;
                if (entry != null) {
                    item.put("user_data", new JSONObject().put(String.valueOf(myId), new JSONObject()
                            .put("progress", entry[0]).put("cnt", entry[1]).put("stime", entry[2])));
                }
                list.put(item);
            }
            return list;
        }
        throw new Failure(-4, "unknown action " + action, null);
    }

    private JSONObject requestFor(Map<String, String> p) throws Failure {
        JSONObject req = requests.get(num(p, "req_id"));
        if (req == null) throw new Failure(-7, "no such request", null);
        return req;
    }

    /** Status 0: open; 1: an opponent confirmed; 2: both confirmed, the round exists. */
    private Object matchRequest(String action, Map<String, String> p, long myId) throws Failure, JSONException {
        if (action.equals("game_request_create")) {
            long id = nextId++;
            JSONObject req = new JSONObject().put("req_id", id).put("user_id", myId)
                    .put("key", p.containsKey("key") ? p.get("key") : "")
                    .put("param", p.containsKey("param") ? num(p, "param") : 0)
                    .put("timeout", p.containsKey("timeout") ? num(p, "timeout") : 0)
                    .put("confirm1", 0).put("confirm2", 0).put("opponent_id", 0).put("req_status", 0)
                    .put("round_id", 0).put("req_start_time", now()).put("req_edit_time", now());
            req.put("req_end_time", req.getLong("timeout") > 0 ? now() + req.getLong("timeout") : 0);
            requests.put(id, req);
            return req;
        }
        if (action.equals("game_request_list")) {
            JSONArray list = new JSONArray();
            for (JSONObject req : requests.values()) {
                if (req.getLong("user_id") == myId || req.getLong("opponent_id") == myId) list.put(req);
            }
            return list;
        }
        if (action.equals("game_request_search")) {
            JSONArray list = new JSONArray();
            long limit = p.containsKey("limit") ? num(p, "limit") : Long.MAX_VALUE;
            for (JSONObject req : requests.values()) {
                if (list.length() >= limit) break;
                if (req.getLong("user_id") == myId || req.getInt("req_status") != 0) continue;
                if (p.containsKey("key") && !p.get("key").equals(req.getString("key"))) continue;
                if (p.containsKey("param_min") && req.getLong("param") < num(p, "param_min")) continue;
                if (p.containsKey("param_max") && req.getLong("param") > num(p, "param_max")) continue;
                list.put(req);
            }
            return list;
        }
        JSONObject req = requestFor(p);
        boolean creator = req.getLong("user_id") == myId;
        if (action.equals("game_request_status")) return req;
        if (action.equals("game_request_delete")) {
            if (!creator) throw new Failure(-8, "only the creator deletes a request", null);
            requests.remove(req.getLong("req_id"));
            return new JSONObject();
        }
        if (req.getInt("req_status") == 2) throw new Failure(-9, "request already played", null);
        if (action.equals("game_request_confirm")) {
            if (creator) {
                req.put("confirm1", 1);
            } else if (req.getLong("opponent_id") == 0 || req.getLong("opponent_id") == myId) {
                req.put("opponent_id", myId).put("confirm2", 1).put("req_status", 1);
            } else {
                throw new Failure(-8, "request has another opponent", null);
            }
            if (req.getInt("confirm1") == 1 && req.getInt("confirm2") == 1) {
                long roundId = nextId++;
                rounds.put(roundId, new JSONObject().put("id", roundId).put("player1", req.getLong("user_id"))
                        .put("player2", req.getLong("opponent_id")).put("player1_ready", 0).put("player2_ready", 0)
                        .put("first_turn_player", 0).put("round_status", 0).put("finish_status", 0)
                        .put("stime", now()).put("atime", now()).put("turns", new JSONArray()));
                req.put("req_status", 2).put("round_id", roundId);
            }
        } else if (action.equals("game_request_cancel")) {
            if (creator) {
                req.put("confirm1", 0);
            } else if (req.getLong("opponent_id") == myId) {
                req.put("opponent_id", 0).put("confirm2", 0).put("req_status", 0);
            }
        } else {
            throw new Failure(-4, "unknown action " + action, null);
        }
        req.put("req_edit_time", now());
        return req;
    }

    private static JSONObject roundView(JSONObject round) throws JSONException {
        JSONObject view = new JSONObject(round.toString());
        view.remove("turns");
        JSONArray turns = round.getJSONArray("turns");
        if (turns.length() > 0) view.put("last_turn", turns.get(turns.length() - 1));
        return view;
    }

    /** Status 0: created; 1 and 2: that player's turn; 3: finished. */
    private Object round(String action, Map<String, String> p, long myId) throws Failure, JSONException {
        if (action.equals("rounds_list")) {
            boolean opened = num(p, "opened") == 1;
            JSONArray list = new JSONArray();
            for (JSONObject round : rounds.values()) {
                boolean mine = round.getLong("player1") == myId || round.getLong("player2") == myId;
                if (mine && opened == (round.getInt("round_status") != 3)) list.put(roundView(round));
            }
            return list;
        }
        JSONObject round = rounds.get(num(p, "round_id"));
        if (round == null) throw new Failure(-7, "no such round", null);
        int me = round.getLong("player1") == myId ? 1 : round.getLong("player2") == myId ? 2 : 0;
        if (me == 0) throw new Failure(-8, "not a player of this round", null);
        if (action.equals("round_info")) return roundView(round);
        if (action.equals("round_turn_history")) return roundView(round).put("turns", round.getJSONArray("turns"));
        if (round.getInt("round_status") == 3) throw new Failure(-9, "round finished", null);
        if (action.equals("round_ready")) {
            round.put("player" + me + "_ready", 1).put("start_data" + me, p.containsKey("start_data") ? p.get("start_data") : "");
        } else if (action.equals("round_first_turn")) {
            long first = num(p, "first_turn");
            if (first != 1 && first != 2) throw new Failure(-3, "first_turn must be 1 or 2", null);
            round.put("first_turn_player", first).put("round_status", first);
        } else if (action.equals("round_turn")) {
            if (round.getInt("round_status") != me) throw new Failure(-10, "not your turn", null);
            JSONArray turns = round.getJSONArray("turns");
            turns.put(new JSONObject().put("id", turns.length() + 1).put("user_id", myId)
                    .put("data", p.containsKey("data") ? p.get("data") : "").put("stime", now()));
            round.put("round_status", me == 1 ? 2 : 1);
        } else if (action.equals("round_finish")) {
            round.put("round_status", 3).put("finish_status", num(p, "finish_status"));
        } else {
            throw new Failure(-4, "unknown action " + action, null);
        }
        round.put("atime", now());
        return roundView(round);
    }

    /** One save a player and name; a commit must name the server's revision. */
    private Object save(String action, Map<String, String> p, long myId) throws Failure, JSONException {
        String key = myId + "/" + p.get("prefix");
        JSONObject save = saves.get(key);
        if (save == null) save = new JSONObject().put("revision", 0).put("description", "").put("data", "");
        if (action.equals("save_update")) return save;
        if (action.equals("save_commit")) {
            if (num(p, "revision") != save.getLong("revision")) {
                throw new Failure(1, "revision conflict", new JSONObject().put("revision", save.getLong("revision"))
                        .put("description", save.getString("description")));
            }
            save = new JSONObject().put("revision", save.getLong("revision") + 1)
                    .put("description", p.containsKey("description") ? p.get("description") : "")
                    .put("data", p.containsKey("data") ? p.get("data") : "");
            saves.put(key, save);
            return new JSONObject().put("revision", save.getLong("revision"));
        }
        throw new Failure(-4, "unknown action " + action, null);
    }
}
