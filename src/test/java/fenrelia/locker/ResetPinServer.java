package fenrelia.locker;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Test stand-in for the reset-PIN server that PinManager.ResetPin posts an e-mail to: a local HTTP
 * server on 127.0.0.1 that issues a new emergency PIN (four random digits) for an e-mail and
 * refuses a repeat for the same e-mail, in the JSON ResetPin parses. The PINs it would mail are in
 * mailed. start() points PinManager's setting at it; stop() clears it.
 */
public class ResetPinServer {
    public static final String PROPERTY = "fenrelia.resetpin.server";
    private final HttpServer server;
    /** The new PIN sent to each e-mail. */
    public final Map<String, String> mailed = new ConcurrentHashMap<>();

    public ResetPinServer() throws IOException {
        // Port 0 lets the system pick a free port, and start() reads the bound one back, so two
        // servers do not clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lockscreen/resetPin/", exchange -> {
            String email = "";
            // The body is read as form pairs; if several email= pairs come, the last one wins.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
                if (pair.startsWith("email="))
                    email = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            String pin = String.format("%04d", new SecureRandom().nextInt(10000));
            // putIfAbsent lets only the first request for an e-mail win, even under concurrent
            // calls; a repeat gets 403 and the first PIN stays in mailed.
            String answer = mailed.putIfAbsent(email, pin) == null
                    ? "{\"HTTPStatus\":\"200\",\"data\":{\"email\":" + JSONObject.quote(email) + ",\"newPin\":\"" + pin + "\"}}"
                    : "{\"HTTPStatus\":\"403\",\"message\":" + JSONObject.quote("A new PIN was already sent to " + email) + "}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // The HTTP status is always 200; a refusal shows only in the JSON's HTTPStatus field.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    public ResetPinServer start() {
        server.start();
        // The property is set only after start(), with the port actually bound.
        System.setProperty(PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/lockscreen/resetPin/");
        return this;
    }

    public void stop() {
        System.clearProperty(PROPERTY);
        // A delay of 0 stops the server without waiting for exchanges still running.
        server.stop(0);
    }
}
