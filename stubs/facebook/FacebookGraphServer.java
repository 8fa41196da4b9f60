// Stand-in for Facebook's servers (the Graph API at graph.facebook.com and the login dialog), which are
// a sign-in service that can't be reached here. It is not Facebook: it keeps one signed-in user with
// some groups and pages in memory, answers the Graph calls the app makes through the served Facebook
// SDK (GET /{user}/groups, GET /{user}/accounts, POST /{target}/live_videos, POST /{video} with
// end_live_video), records the live videos created and ended, and supplies the login result that
// Facebook's login dialog would return (the user's access token).
//
// How the SDK reaches it: the SDK always calls https://graph.<domain>. While the stand-in runs, the
// JVM's URL handler for https (the standard setting URL.setURLStreamHandlerFactory, installed once)
// hands every URL of a graph.* host to the stand-in, which answers it in-process; every other https
// URL goes to the JDK's own handler. Nothing is sent over the network. (A plain JDK connection could
// not carry the SDK's calls anyway: the SDK sets chunked streaming on every connection, which the
// JDK turns into a request body even for a GET; Android ignores it there.)
//
// Tests: FacebookGraphServer graph = FacebookGraphServer.start(); graph.signIn(); ... graph.stop();

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

public class FacebookGraphServer {
    public static final String USER_ID = "100000000000001";
    public static final String USER_TOKEN = "standin-user-token";

    /** The user's groups {id, name} and pages {id, name, page token}. */
    public final Map<String, String> groups = new LinkedHashMap<>();
    public final List<String[]> pages = new ArrayList<>();
    /** Live videos created {video id, target, body} and the ids ended. */
    public final List<String[]> liveVideos = new ArrayList<>();
    public final List<String> endedVideos = new ArrayList<>();

    /**
     * Where the running stand-in is found: a JVM-wide property holding its connection maker (null: all https
     * URLs go to the JDK). Not a static field: each Robolectric sandbox loads this class anew, while the URL
     * handler factory can be set only once per JVM, so the factory looks the stand-in up here on every URL.
     */
    private static final String CURRENT = "facebook.graph.standin";

    private FacebookGraphServer() {
        groups.put("200000000000001", "Stand-in Group");
        pages.add(new String[]{"300000000000001", "Stand-in Page", "standin-page-token"});
    }

    /** Starts the stand-in: from now on the JVM's https URLs of graph.* hosts reach it. */
    @SuppressWarnings("unchecked")
    public static FacebookGraphServer start() throws MalformedURLException {
        Properties jvm = System.getProperties();
        synchronized (jvm) {
            if (jvm.putIfAbsent(CURRENT + ".installed", "true") == null) {
                // A URL made before the factory keeps the JDK's handler; URLs made from it use that handler too.
                URL jdkHttps = new URL("https://localhost/");
                URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        Object graph = System.getProperties().get(CURRENT);
                        if (graph != null && url.getHost().startsWith("graph.")) return ((Function<URL, URLConnection>) graph).apply(url);
                        return new URL(jdkHttps, url.toExternalForm()).openConnection();
                    }
                });
            }
        }
        FacebookGraphServer graph = new FacebookGraphServer();
        jvm.put(CURRENT, graph.connections);
        return graph;
    }

    private final Function<URL, URLConnection> connections = GraphConnection::new;

    public void stop() {
        System.getProperties().remove(CURRENT, connections);
    }

    /** The login result of Facebook's login dialog: the signed-in user's access token becomes current. */
    public void signIn() {
        AccessToken.setCurrentAccessToken(new AccessToken(USER_TOKEN, FacebookSdk.getApplicationId(), USER_ID,
                Arrays.asList("publish_video", "pages_manage_posts", "pages_read_engagement", "publish_to_groups"),
                null, null, null, null, null, null));
    }

    /** One Graph call, answered when the SDK asks for the response. */
    private final class GraphConnection extends HttpURLConnection {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private byte[] reply;

        GraphConnection(URL url) {
            super(url);
        }

        private boolean gzip;

        @Override
        public void setRequestProperty(String key, String value) {
            super.setRequestProperty(key, value);
            if (key.equalsIgnoreCase("Content-Encoding")) gzip = value.equals("gzip");
        }

        /** The request's form, unpacked where the SDK sends it gzip-compressed (HTTP's Content-Encoding, set on GETs too). */
        private String requestBody() {
            if (!gzip || body.size() == 0) return body.toString(StandardCharsets.UTF_8);
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body.toByteArray()))) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private void answer() {
            if (reply != null) return;
            String json = FacebookGraphServer.this.answer(getRequestMethod(), url.getFile(), requestBody());
            responseCode = json.startsWith("{\"error\"") ? 400 : 200;
            reply = json.getBytes(StandardCharsets.UTF_8);
        }

        @Override public void connect() { connected = true; }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
        @Override public OutputStream getOutputStream() { return body; }
        @Override public int getResponseCode() { answer(); return responseCode; }
        @Override public String getContentType() { return "application/json"; }

        @Override
        public InputStream getInputStream() throws IOException {
            answer();
            if (responseCode >= 400) throw new IOException("Server returned HTTP response code: " + responseCode);
            return new ByteArrayInputStream(reply);
        }

        @Override
        public InputStream getErrorStream() {
            answer();
            return responseCode >= 400 ? new ByteArrayInputStream(reply) : null;
        }
    }

    /** Answers one Graph call: method, path with query (e.g. /v16.0/{user}/groups?...), body. */
    private synchronized String answer(String method, String target, String body) {
        String path = target.split("\\?")[0].replaceFirst("^/v[0-9.]+", "").replaceAll("/+", "/");
        String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
        String token = param(query + "&" + body, "access_token");
        boolean userToken = USER_TOKEN.equals(token);
        boolean pageToken = pages.stream().anyMatch(p -> p[2].equals(token));
        if (!userToken && !pageToken) return error("Invalid OAuth access token.", 190);
        if (method.equals("GET") && path.equals("/" + USER_ID + "/groups")) {
            StringBuilder data = new StringBuilder();
            groups.forEach((id, name) -> data.append(data.length() > 0 ? "," : "")
                    .append("{\"id\":\"").append(id).append("\",\"name\":\"").append(name).append("\"}"));
            return "{\"data\":[" + data + "],\"paging\":{\"cursors\":{\"before\":\"b\",\"after\":\"a\"}}}";
        }
        if (method.equals("GET") && path.equals("/" + USER_ID + "/accounts")) {
            StringBuilder data = new StringBuilder();
            for (String[] p : pages) {
                data.append(data.length() > 0 ? "," : "").append("{\"id\":\"").append(p[0]).append("\",\"name\":\"")
                        .append(p[1]).append("\",\"access_token\":\"").append(p[2]).append("\",\"tasks\":[\"CREATE_CONTENT\"]}");
            }
            return "{\"data\":[" + data + "]}";
        }
        if (method.equals("POST") && path.endsWith("/live_videos")) {
            String id = "400000000000" + (100 + liveVideos.size());
            liveVideos.add(new String[]{id, path.split("/")[1], body});
            return "{\"id\":\"" + id + "\",\"secure_stream_url\":\"rtmps://127.0.0.1:443/rtmp/FB-" + id + "-key\"}";
        }
        if (method.equals("POST") && liveVideos.stream().anyMatch(v -> path.equals("/" + v[0]))) {
            endedVideos.add(path.substring(1));
            return "{\"success\":true}";
        }
        return error("Unsupported request: " + method + " " + path, 100);
    }

    private static String param(String form, String name) {
        for (String pair : form.split("[&\r\n]")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        // multipart bodies: the value follows the part header
        int at = form.indexOf("name=\"" + name + "\"");
        if (at >= 0) return form.substring(at).split("\r\n\r\n", 2)[1].split("\r\n")[0];
        return null;
    }

    private static String error(String message, int code) {
        return "{\"error\":{\"message\":\"" + message + "\",\"type\":\"OAuthException\",\"code\":" + code + "}}";
    }
}
