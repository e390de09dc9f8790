/*
 * Stand-in for the two servers the agent talks to and that can't be had here: the analytics server
 * (analytics.staging.example, Constants.API_*) and the IP location service (api.map.baidu.com,
 * IP2City.API). stubs/hosts points both names at 127.0.0.1, where this answers on port 80.
 *
 * Run: java stubs/StandInServer.java <address table> <record file> [switched-off application id ...]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInServer {
    /** A row of the address table: first and last address as numbers, and the address answered. */
    private record Range(long first, long last, String address) {}

    private static final List<Range> table = new ArrayList<>();
    private static final Map<String, Integer> openCounts = new HashMap<>();
    private static Set<String> switchedOff;
    private static Path records;

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] row = line.trim().split("\\s+", 3);
                table.add(new Range(toNumber(InetAddress.getByName(row[0])),
                        toNumber(InetAddress.getByName(row[1])), row[2]));
            }
        }
        records = Path.of(args[1]);
        Files.createDirectories(records.toAbsolutePath().getParent());
        switchedOff = new HashSet<>(Arrays.asList(args).subList(2, args.length));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/api/v2/", StandInServer::analytics);
        server.createContext("/location/ip", StandInServer::location);
        server.start();
        System.out.println("stand-in server on 127.0.0.1:80, records in " + records);
    }

    private static void analytics(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String header = exchange.getRequestHeaders().getFirst("X-Bearing-Base");
        String[] base = header == null ? new String[0] : header.split("\\|", -1);
        if (base.length != 4 || !"android".equals(base[2])) {
            answer(exchange, 400, "bad X-Bearing-Base");
            return;
        }
        String applicationId = base[0];
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        boolean get = "GET".equals(exchange.getRequestMethod());
        if (path.equals("/api/v2/active") && get) {
            answer(exchange, 200, String.valueOf(!switchedOff.contains(applicationId)));
        } else if ((path.equals("/api/v2/") || path.equals("/api/v2/test")) && !get) {
            if (!body.startsWith("{") || !body.endsWith("}")) {
                answer(exchange, 400, "not a JSON object");
            } else if (switchedOff.contains(applicationId)) {
                answer(exchange, 403, "statistics switched off");
            } else {
                record(path.endsWith("test") ? "test" : "upload", applicationId, body);
                answer(exchange, 200, "ok");
            }
        } else if (path.equals("/api/v2/messages/open_count") && !get) {
            String messageId = formValue(body, "message_id");
            if (messageId == null) {
                answer(exchange, 400, "message_id missing");
                return;
            }
            record("open_count", applicationId, "message_id=" + messageId);
            answer(exchange, 200, String.valueOf(openCounts.merge(messageId, 1, Integer::sum)));
        } else {
            answer(exchange, 404, "no such address");
        }
    }

    private static void location(HttpExchange exchange) throws IOException {
        String ak = formValue(exchange.getRequestURI().getRawQuery(), "ak");
        // Any ip parameter in the query is ignored, so this stub always locates the connecting
        // address, while the real location service locates the address given in an ip parameter
        // and uses the caller's address only when none is given.
        String address = lookUp(exchange.getRemoteAddress().getAddress());
        if (ak == null || ak.isEmpty()) {
            answer(exchange, 200, "{\"status\":101,\"message\":\"ak missing\"}");
        } else if (address == null) {
            answer(exchange, 200, "{\"status\":2,\"message\":\"address not found\"}");
        } else {
            answer(exchange, 200, "{\"status\":0,\"address\":\"" + address + "\"}");
        }
    }

    private static String lookUp(InetAddress caller) {
        long address = toNumber(caller);
        for (Range range : table) {
            if (range.first() <= address && address <= range.last()) {
                return range.address();
            }
        }
        return null;
    }

    private static long toNumber(InetAddress address) {
        long number = 0;
        for (byte b : address.getAddress()) {
            number = number << 8 | (b & 0xff);
        }
        return number;
    }

    private static String formValue(String form, String name) {
        if (form != null) {
            for (String pair : form.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2 && parts[0].equals(name)) {
                    return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static synchronized void record(String kind, String applicationId, String body) throws IOException {
        Files.writeString(records, kind + " " + applicationId + " " + body + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
