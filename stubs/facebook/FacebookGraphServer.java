// Stand-in for Facebook's servers (the Graph API at graph.facebook.com and the login dialog), which are
// a sign-in service that can't be reached here. It is not Facebook: it keeps one signed-in user with
// some groups and pages in memory, answers the Graph calls the app makes through the served Facebook
// SDK (GET /{user}/groups, GET /{user}/accounts, POST /{target}/live_videos, POST /{video} with
// end_live_video), records the live videos created and ended, and supplies the login result that
// Facebook's login dialog would return (the user's access token).
//
// How the SDK reaches it: the SDK always calls https://graph.<domain>. The stand-in listens on a
// loopback port as the JVM's HTTPS proxy (the standard settings https.proxyHost / https.proxyPort),
// answers the proxy's CONNECT for graph.* hosts itself, and serves TLS with a certificate it makes at
// start with the JDK's keytool and that the JVM's HTTPS connections are set to trust. start() makes
// these settings, stop() takes them back. Any other host is refused, so nothing leaves the machine.
//
// Tests: FacebookGraphServer server = FacebookGraphServer.start(); server.signIn(); ... server.stop();

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FacebookGraphServer {
    public static final String USER_ID = "100000000000001";
    public static final String USER_TOKEN = "standin-user-token";

    /** The user's groups {id, name} and pages {id, name, page token}. */
    public final Map<String, String> groups = new LinkedHashMap<>();
    public final List<String[]> pages = new ArrayList<>();
    /** Live videos created {video id, target, body} and the ids ended. */
    public final List<String[]> liveVideos = new ArrayList<>();
    public final List<String> endedVideos = new ArrayList<>();
    /** Every call the stand-in answered ("METHOD path"), in order. */
    public final List<String> calls = new ArrayList<>();

    private final ServerSocket socket;
    private final SSLSocketFactory tls;
    private final SSLSocketFactory previousDefault = HttpsURLConnection.getDefaultSSLSocketFactory();

    private FacebookGraphServer() throws Exception {
        groups.put("200000000000001", "Stand-in Group");
        pages.add(new String[]{"300000000000001", "Stand-in Page", "standin-page-token"});
        char[] pass = "standin".toCharArray();
        File store = File.createTempFile("graph-standin", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "graph", "-keyalg", "EC", "-validity", "2", "-dname", "CN=graph.facebook.com",
                "-ext", "SAN=dns:graph.facebook.com,dns:graph.fb.gg", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "standin").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, pass); }
        store.delete();
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, pass);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        tls = context.getSocketFactory();
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts the stand-in on a free loopback port and points the JVM's HTTPS calls to graph.* at it. */
    public static FacebookGraphServer start() throws Exception {
        FacebookGraphServer server = new FacebookGraphServer();
        Thread accept = new Thread(server::acceptLoop, "graph-standin");
        accept.setDaemon(true);
        accept.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.socket.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.tls);
        return server;
    }

    public void stop() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(previousDefault);
        socket.close();
    }

    /** The login result of Facebook's login dialog: the signed-in user's access token becomes current. */
    public void signIn() {
        AccessToken.setCurrentAccessToken(new AccessToken(USER_TOKEN, FacebookSdk.getApplicationId(), USER_ID,
                Arrays.asList("publish_video", "pages_manage_posts", "pages_read_engagement", "publish_to_groups"),
                null, null, null, null, null, null));
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> serve(client));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket raw) {
        try (Socket client = raw) {
            client.setSoTimeout(20_000);
            InputStream in = client.getInputStream();
            String connect = readHead(in);
            String host = connect.split(" ")[1];
            if (!connect.startsWith("CONNECT ") || !host.startsWith("graph.")) {
                client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            SSLSocket ssl = (SSLSocket) tls.createSocket(client, null, client.getPort(), false);
            ssl.setUseClientMode(false);
            InputStream sin = ssl.getInputStream();
            String head = readHead(sin);
            String[] line = head.split("\r\n")[0].split(" ");
            int length = 0;
            for (String h : head.split("\r\n")) {
                if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
            }
            String body = new String(sin.readNBytes(length), StandardCharsets.UTF_8);
            String reply = answer(line[0], line[1], body);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            OutputStream out = ssl.getOutputStream();
            out.write(("HTTP/1.1 " + (reply.startsWith("{\"error\"") ? "400 Bad Request" : "200 OK")
                    + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
            ssl.close();
        } catch (Exception e) {
            synchronized (this) { calls.add("failed: " + e); }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            byte[] b = head.toByteArray();
            int n = b.length;
            if (n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n') break;
        }
        return head.toString(StandardCharsets.UTF_8);
    }

    /** Answers one Graph call: method, path with query (e.g. /v16.0/{user}/groups?...), body. */
    synchronized String answer(String method, String target, String body) {
        String path = target.split("\\?")[0].replaceFirst("^/v[0-9.]+", "");
        String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
        calls.add(method + " " + path);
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
