package fenrelia.ads.sln;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Test stand-in for the offer server (SlnRequest asks it for offers at "offers/", SlnCallback
 * reports failed clicks to "clickfail/"): a local HTTP server on 127.0.0.1 that serves the offers
 * it is given and records the click-failure reports. start() points SlnRequest.SERVER_PROPERTY
 * at it; stop() clears the property.
 */
public class OfferServer {
    private final HttpServer server;
    private final List<String> offers = new CopyOnWriteArrayList<>();
    /** Query strings of the offer requests received. */
    public final List<String> offerRequests = new CopyOnWriteArrayList<>();
    /** Form fields of the /clickfail/ reports received. */
    public final List<Map<String, String>> clickFails = new CopyOnWriteArrayList<>();
    /** HTTP status of the offer answers. */
    public volatile int status = 200;

    public OfferServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back. Backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/offers/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // getQuery() is null for a request without a query, and that is recorded as
                // "null".
                offerRequests.add(String.valueOf(exchange.getRequestURI().getQuery()));
                // status applies only to offer answers. The JSON body is sent even with an error
                // status.
                answer(exchange, status, "{\"offers\":[" + String.join(",", offers) + "]}");
            }
        });
        server.createContext("/clickfail/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> fields = new HashMap<>();
                // Decodes the form body. A field without "=" gets "". The limit of 2 keeps any
                // later "=" in the value.
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                clickFails.add(fields);
                answer(exchange, 200, "ok");
            }
        });
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The exact byte length gives a fixed-length response, which the client reads to the end.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Serves one more offer; an empty campaignId makes it a non-ad offer. Its icon URL fails (404). */
    public OfferServer offer(String packageName, String campaignId, String title, long offerId, String downloadLink) {
        // Values go into the JSON as they are. Arguments must not hold quotes or backslashes.
        offers.add(String.format("{\"packageName\":\"%s\",\"campaignId\":\"%s\",\"title\":\"%s\","
                        + "\"description\":\"About %s\",\"iconUrl\":\"%sicon.png\",\"rate\":0.5,"
                        + "\"offerId\":%d,\"downloadLink\":\"%s\"}",
                packageName, campaignId, title, title, url(), offerId, downloadLink));
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public OfferServer start() {
        server.start();
        // The property is set after the server is listening, so requests made from now on reach
        // it.
        System.setProperty(SlnRequest.SERVER_PROPERTY, url());
        return this;
    }

    /**
     * Runs the main looper (where Volley delivers answers) until the condition holds, for up to 10 s.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 10000 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles before each check, so answers already delivered count. The test fails once 10
            // s pass without the condition holding.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    public void stop() {
        // Cleared first, so nothing new is pointed at a server that is going away. stop(0) does
        // not wait for open exchanges.
        System.clearProperty(SlnRequest.SERVER_PROPERTY);
        server.stop(0);
    }
}
