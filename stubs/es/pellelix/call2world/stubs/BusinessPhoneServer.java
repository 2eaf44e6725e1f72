// Stand-in for the business-phone web service (the server that registers numbers and places calls).
// Used by the start class and the tests in place of the real host; never compiled into the app.
package es.pellelix.call2world.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BusinessPhoneServer {

    private static final String PREFIX = "/business-phone/";

    /** One registered number: its device key, last code and whether it was validated. */
    private static final class Device {
        final String key;
        final String code;
        boolean validated;

        Device(String key, String code) {
            this.key = key;
            this.code = code;
        }
    }

    private final Map<String, Device> devices = Collections.synchronizedMap(new HashMap<>());
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private volatile boolean available = true;
    private int callCounter;

    private final HttpServer server;
    private final ExecutorService executor;

    private BusinessPhoneServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "business-phone-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static BusinessPhoneServer start(int port) {
        try {
            return new BusinessPhoneServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start business-phone stand-in on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The code last issued to that number, null if none. */
    public String code(String number) {
        Device d = devices.get(number);
        return d == null ? null : d.code;
    }

    /** The placed calls as "connectTo->callTo", in order. */
    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** While false every request is answered 503. */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    public static void main(String[] args) throws InterruptedException {
        int port;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else {
            port = Integer.parseInt(System.getProperty("call2world.port", "8080"));
        }
        BusinessPhoneServer s = start(port);
        System.out.println("business-phone stand-in at http://127.0.0.1:" + s.port() + PREFIX);
        Thread.currentThread().join();
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!available) {
                reply(ex, 503, "");
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (!"POST".equals(ex.getRequestMethod()) || !path.startsWith(PREFIX)) {
                reply(ex, 404, "");
                return;
            }
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String sign = ex.getRequestHeaders().getFirst("X-sign");
            switch (path.substring(PREFIX.length())) {
                case "register":
                    register(ex, form.get("connectTo"));
                    break;
                case "validate":
                    validate(ex, form.get("connectTo"), form.get("code"), sign);
                    break;
                case "call":
                    call(ex, form.get("connectTo"), form.get("callTo"), sign);
                    break;
                default:
                    reply(ex, 404, "");
            }
        } catch (RuntimeException e) {
            try {
                reply(ex, 500, "");
            } catch (IOException | RuntimeException ignored) {
                // the answer was already under way
            }
        } finally {
            ex.close();
        }
    }

    private void register(HttpExchange ex, String number) throws IOException {
        if (number == null || !number.matches("\\+?[0-9]+")) {
            reply(ex, 400, "");
            return;
        }
        String key = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1_000_000));
        devices.put(number, new Device(key, code));
        System.out.println("SMS from BIZPHONE to " + number + ": " + code);
        reply(ex, 200, key);
    }

    private void validate(HttpExchange ex, String number, String code, String sign) throws IOException {
        Device d = number == null ? null : devices.get(number);
        if (d == null) {
            reply(ex, 404, "");
            return;
        }
        synchronized (d) {
            if (code == null || !code.equals(d.code) || sign == null
                    || !sign.equals(sha256hex(d.key + number + code))) {
                reply(ex, 401, "");
                return;
            }
            d.validated = true;
        }
        reply(ex, 200, number);
    }

    private void call(HttpExchange ex, String number, String callTo, String sign) throws IOException {
        Device d = number == null ? null : devices.get(number);
        boolean validated;
        if (d != null) {
            synchronized (d) {
                validated = d.validated;
            }
        } else {
            validated = false;
        }
        if (!validated) {
            reply(ex, 403, "");
            return;
        }
        if (callTo == null || sign == null || !sign.equals(sha256hex(d.key + number + callTo))) {
            reply(ex, 401, "");
            return;
        }
        System.out.println("calling " + number + ", then connecting " + callTo);
        int id;
        synchronized (calls) {
            calls.add(number + "->" + callTo);
            id = ++callCounter;
        }
        reply(ex, 200, String.valueOf(id));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    static String sha256hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }
}
