package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the servers the SDK names but that can't be had here (ad, wall, stats, location and report
 * servers). It is a plain HTTP proxy on 127.0.0.1: {@link #start()} points the JVM's standard
 * {@code http.proxyHost}/{@code http.proxyPort} properties at it, so the SDK's own URLs reach it unchanged.
 * It records every request; a host with a {@link Responder} gets that service's answer, any other host an
 * empty 200 (a log or stats server that only records).
 */
public final class StandInServer {

    /** One request as the SDK sent it. */
    public static final class Request {
        public final String method;
        public final URI uri;
        public final byte[] body;

        Request(String method, URI uri, byte[] body) {
            this.method = method;
            this.uri = uri;
            this.body = body;
        }

        public String host() {
            return uri.getHost();
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + uri;
        }
    }

    /** One service behind a host: the body it answers to a request. */
    public interface Responder {
        byte[] respond(Request request) throws IOException;
    }

    private static StandInServer instance;

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<Request>();
    private final Map<String, Responder> responders = new HashMap<String, Responder>();

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::exchange);
        handle("ocpc.example", new ActionReportService());
        handle("loc.example", new LocationService());
        handle("ads.example", new LandingNaviService());
        server.start();
    }

    /** Starts the stand-in once and points the JVM's HTTP proxy properties at it. */
    public static synchronized StandInServer start() throws IOException {
        if (instance == null) {
            instance = new StandInServer();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(instance.server.getAddress().getPort()));
        return instance;
    }

    /** Serves {@code host} with {@code responder}. */
    public synchronized void handle(String host, Responder responder) {
        responders.put(host, responder);
    }

    /** Every request recorded so far. */
    public synchronized List<Request> requests() {
        return new ArrayList<Request>(requests);
    }

    public synchronized void clear() {
        requests.clear();
    }

    /** Waits up to {@code millis} for a request whose URL contains {@code part}; null if none came. */
    public synchronized Request await(String part, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            for (Request r : requests) {
                if (r.uri.toString().contains(part)) {
                    return r;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI(),
                readAll(exchange.getRequestBody()));
        Responder responder;
        synchronized (this) {
            requests.add(request);
            responder = responders.get(request.host());
            notifyAll();
        }
        byte[] body = responder == null ? new byte[0] : responder.respond(request);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
