/*
 * Runs the JDK's HttpServer on the loopback address. Its single handler turns every request into a
 * Received, queues it for take, and answers with the next code queued by answer. Tests queue codes
 * before causing the requests they concern. They then read the requests in arrival order with
 * take, or check for silence with assertNothingWithin. forgetSignalInc clears the library's
 * singleton by reflection, so the next getInstance builds everything anew.
 */
package co.telrerix.serverdirect;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import co.telrerix.serverdirect.api.SignalInc;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A local collector for tests: it records each request and answers with the codes it is given in
 * turn, then 200. Code -1 drops the connection, so the client gets an I/O error.
 */
public class TestCollector implements AutoCloseable {

    /** One request as the collector got it. */
    public static class Received {
        public String site;
        public String event;
        public Map<String, String> headers = new HashMap<>();
        public Map<String, String> fields = new HashMap<>();
    }

    private final HttpServer server;
    /**
     * A blocking queue, so take on the test thread can wait for requests added on the server's
     * thread.
     */
    private final BlockingQueue<Received> received = new LinkedBlockingQueue<>();
    /**
     * Filled by answer on the test thread and polled by the handler on the server's thread.
     */
    private final Queue<Integer> codes = new ConcurrentLinkedQueue<>();

    public TestCollector() throws IOException {
        // Port 0 lets the system pick a free port, which endpoint reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final Received request = new Received();
            // Example: the query site=site-1 gives site-1.
            request.site = exchange.getRequestURI().getQuery().replace("site=", "");
            request.event = exchange.getRequestHeaders().getFirst("Referer");
            for (String name : new String[] {"X-Device-Id", "X-Device-Id-Type", "X-BT-Timestamp", "X-BT-Retry", "User-Agent"}) {
                request.headers.put(name, exchange.getRequestHeaders().getFirst(name));
            }
            // Read as US-ASCII, since the form encoding sends only ASCII.
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
            for (String pair : body.split("&")) {
                // The limit of 2 keeps any further = inside the value. A piece without =, such as
                // the one an empty body gives, is skipped.
                final String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2) {
                    request.fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
                }
            }
            // The request is recorded before the answer is chosen, so one whose connection is
            // dropped still reaches take.
            received.add(request);
            // Example: after answer(500, -1), the first request gets 500, the second is dropped,
            // and every later one gets 200.
            final Integer code = codes.poll();
            if (code != null && code == -1) {
                exchange.close();
                return;
            }
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(code == null ? 200 : code, -1);
            exchange.close();
        });
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mobile";
    }

    public void answer(int... aCodes) {
        for (int code : aCodes) {
            codes.add(code);
        }
    }

    /** The next request, waiting up to ten seconds for it. */
    public Received take() throws InterruptedException {
        final Received request = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the collector", request);
        return request;
    }

    public void assertNothingWithin(long aMillis) throws InterruptedException {
        assertNull(received.poll(aMillis, TimeUnit.MILLISECONDS));
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    /** Forgets the started SignalInc, as a new process would. */
    public static void forgetSignalInc() throws Exception {
        final Field instance = SignalInc.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
