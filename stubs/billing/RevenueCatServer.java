// Stand-in for RevenueCat's backend (the subscriber and offerings API the served RevenueCat SDK calls),
// which keeps the user's purchases and entitlements. It is not RevenueCat: it answers every user as
// UNPAID (no entitlements), offers the app's packages (plans pro_monthly, pro_yearly, pro_7day_gig and
// the feature packages), and grants nothing for a purchase, a restore or a receipt. Only a test's own
// call to setPaid(...) makes a user paid.
//
// The app reaches it through the setting -Drecngo.revenuecat.url=http://127.0.0.1:PORT (DefaultStoreManager
// hands it to the SDK as its proxy URL). Tests: RevenueCatServer.start("127.0.0.1", 0).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public class RevenueCatServer {
    /** The packages of the current offering; each package's store product has the same id. */
    public static final String[] PACKAGES = {"pro_7day_gig", "pro_monthly", "pro_yearly", "remote_control",
            "text_and_graphics_layers", "unlimited_sources", "source_transitions", "custom_rtmp_target",
            "external_audio_source", "external_source_recording", "remove_watermark"};

    private final HttpServer http;
    private final Set<String> paid = new LinkedHashSet<>();

    private RevenueCatServer(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/v1/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    public static RevenueCatServer start(String host, int port) throws IOException {
        RevenueCatServer server = new RevenueCatServer(host, port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** For tests only: the entitlements (e.g. "pro_monthly") every user has from now on, for a month. */
    public synchronized void setPaid(String... entitlements) {
        paid.clear();
        paid.addAll(Set.of(entitlements));
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath().substring("/v1".length());
        String method = exchange.getRequestMethod();
        String reply;
        int code = 200;
        if (method.equals("GET") && path.matches("/subscribers/[^/]+/offerings")) {
            reply = offerings();
        } else if (method.equals("GET") && path.matches("/subscribers/[^/]+")) {
            reply = subscriber(path.substring("/subscribers/".length()));
        } else if (method.equals("POST") && (path.equals("/subscribers/identify") || path.equals("/receipts"))) {
            reply = subscriber("standin-user");
        } else if (method.equals("POST") && path.matches("/subscribers/[^/]+/(attributes|alias)")) {
            reply = "{}";
        } else {
            code = 404;
            reply = "{\"code\":7259,\"message\":\"Not served by the stand-in\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private synchronized String subscriber(String userId) {
        long now = System.currentTimeMillis();
        String start = date(now - 24 * 3600_000L), end = date(now + 30 * 24 * 3600_000L);
        StringBuilder entitlements = new StringBuilder(), subscriptions = new StringBuilder();
        for (String id : paid) {
            String sep = entitlements.length() > 0 ? "," : "";
            entitlements.append(sep).append("\"").append(id).append("\":{\"expires_date\":\"").append(end)
                    .append("\",\"product_identifier\":\"").append(id).append("\",\"purchase_date\":\"").append(start).append("\"}");
            subscriptions.append(sep).append("\"").append(id).append("\":{\"expires_date\":\"").append(end)
                    .append("\",\"purchase_date\":\"").append(start).append("\",\"original_purchase_date\":\"").append(start)
                    .append("\",\"period_type\":\"normal\",\"store\":\"play_store\",\"is_sandbox\":true,")
                    .append("\"unsubscribe_detected_at\":null,\"billing_issues_detected_at\":null,\"ownership_type\":\"PURCHASED\"}");
        }
        return "{\"request_date\":\"" + date(now) + "\",\"request_date_ms\":" + now + ",\"subscriber\":{"
                + "\"original_app_user_id\":\"" + userId + "\",\"original_application_version\":null,"
                + "\"first_seen\":\"" + start + "\",\"original_purchase_date\":null,\"management_url\":null,"
                + "\"entitlements\":{" + entitlements + "},\"subscriptions\":{" + subscriptions + "},"
                + "\"non_subscriptions\":{},\"other_purchases\":{}}}";
    }

    private static String offerings() {
        StringBuilder packages = new StringBuilder();
        for (String id : PACKAGES) {
            packages.append(packages.length() > 0 ? "," : "").append("{\"identifier\":\"").append(id)
                    .append("\",\"platform_product_identifier\":\"").append(id).append("\"}");
        }
        return "{\"current_offering_id\":\"default\",\"offerings\":[{\"identifier\":\"default\","
                + "\"description\":\"Stand-in offering\",\"packages\":[" + packages + "]}]}";
    }
}
