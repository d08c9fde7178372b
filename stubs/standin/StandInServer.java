// Stand-in server for the servers this app talks to that can't be had here (the OBB file server
// and its server list, the ad SDK's interstitial events server, the game-center API, the social
// networks' HTTP APIs). One HTTP server on 127.0.0.1, each service under its own path, its data in
// memory or in a folder it is given.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class StandInServer {
    /** The setting that gives the port; the app's assets/build.properties names the same one. */
    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;
    private final File obbDir;
    private final List<String> mirrors = new ArrayList<String>();
    private final List<String> eventBatches = new ArrayList<String>();
    private volatile boolean eventsFailing;
    private final GameCenter gameCenter = new GameCenter();
    private final SocialApis socialApis = new SocialApis();
    private final TwitterApi twitterApi = new TwitterApi();

    public StandInServer(int port, File obbDir) throws IOException {
        this.obbDir = obbDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/serverlist.json", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serverList(ex);
            }
        });
        server.createContext("/events", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                events(ex);
            }
        });
        server.createContext("/mcgc/api.php", gameCenter);
        server.createContext("/api.twitter.com/", twitterApi);
        for (String host : SocialApis.HOSTS) {
            server.createContext("/" + host + "/", socialApis);
        }
        server.createContext("/obb/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                obb(ex);
            }
        });
    }

    public static int port() {
        return Integer.getInteger("standin.port", DEFAULT_PORT);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Another address the server list names beside this server's own. */
    public void addMirror(String url) {
        mirrors.add(url);
    }

    public GameCenter gameCenter() {
        return gameCenter;
    }

    public SocialApis socialApis() {
        return socialApis;
    }

    public TwitterApi twitterApi() {
        return twitterApi;
    }

    /** While failing, the events endpoint answers 500 and keeps nothing. */
    public void setEventsFailing(boolean failing) {
        eventsFailing = failing;
    }

    /** The event batches received so far, as posted. */
    public synchronized List<String> eventBatches() {
        return new ArrayList<String>(eventBatches);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The addresses, joined with a literal backslash-n as the app splits them. */
    private void serverList(HttpExchange ex) throws IOException {
        StringBuilder urls = new StringBuilder(baseUrl());
        for (String mirror : mirrors) {
            urls.append("\\\\n").append(mirror);
        }
        send(ex, 200, "{\"obbFiles\":{\"urls\":\"" + urls + "\"}}");
    }

    private void events(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "POST only");
            return;
        }
        String body = readBody(ex);
        if (eventsFailing) {
            send(ex, 500, "failing");
            return;
        }
        synchronized (this) {
            eventBatches.add(body);
        }
        send(ex, 200, "{\"status\":\"ok\"}");
    }

    /** Adds the pairs of a query string or form body, decoded. */
    static void parse(String text, java.util.Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    static String readBody(HttpExchange ex) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private void obb(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/obb/".length());
        File file = new File(obbDir, name);
        if (name.contains("/") || !file.isFile()) {
            send(ex, 404, "not found");
            return;
        }
        long length = file.length();
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only an open range, bytes=N-, is honoured; a closed or multi-part Range gets the whole
        // file with 200.
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= length) {
                ex.getResponseHeaders().add("Content-Range", "bytes */" + length);
                send(ex, 416, "");
                return;
            }
            ex.getResponseHeaders().add("Content-Range",
                    "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        ex.sendResponseHeaders(from > 0 ? 206 : 200, length - from);
        OutputStream out = ex.getResponseBody();
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(from);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // the client went away (a cancelled download)
        } finally {
            in.close();
            out.close();
        }
    }
}
