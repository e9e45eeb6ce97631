/*
 * A small working replacement for the collector server, which cannot be had here. Run it as
 * `java stubs/Collector.java 8765`: it listens on 127.0.0.1 at that port, prints one line for each
 * request it gets (site, event, device id headers, timestamp, retry, and the decoded form fields)
 * and answers 200.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

public class Collector {

    public static void main(String[] args) throws IOException {
        final int port = Integer.parseInt(args[0]);
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Collector::handle);
        server.start();
        System.out.println("Collector listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange aExchange) throws IOException {
        final StringJoiner line = new StringJoiner(" ");
        line.add("site=" + query(aExchange.getRequestURI().getRawQuery(), "site"));
        line.add("event=" + aExchange.getRequestHeaders().getFirst("Referer"));
        line.add("X-Device-Id=" + aExchange.getRequestHeaders().getFirst("X-Device-Id"));
        line.add("X-Device-Id-Type=" + aExchange.getRequestHeaders().getFirst("X-Device-Id-Type"));
        line.add("X-BT-Timestamp=" + aExchange.getRequestHeaders().getFirst("X-BT-Timestamp"));
        final String retry = aExchange.getRequestHeaders().getFirst("X-BT-Retry");
        if (retry != null) {
            line.add("X-BT-Retry=" + retry);
        }

        final String body = new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
        final StringJoiner fields = new StringJoiner(", ", "{", "}");
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                final String[] nameValue = pair.split("=", 2);
                fields.add(decode(nameValue[0]) + "=" + (nameValue.length > 1 ? decode(nameValue[1]) : ""));
            }
        }
        line.add("fields=" + fields);
        System.out.println(line);

        aExchange.sendResponseHeaders(200, -1);
        aExchange.close();
    }

    private static String query(String aQuery, String aName) {
        if (aQuery != null) {
            for (String pair : aQuery.split("&")) {
                if (pair.startsWith(aName + "=")) {
                    return decode(pair.substring(aName.length() + 1));
                }
            }
        }
        return null;
    }

    private static String decode(String aValue) {
        return URLDecoder.decode(aValue, StandardCharsets.UTF_8);
    }
}
