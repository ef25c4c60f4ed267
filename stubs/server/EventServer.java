/*
 * Stand-in for the SDK's server, for trying the SDK here. It listens on 127.0.0.1 only and answers
 * the form POST do=getEventInfo&appid=... from events.properties beside it; an unknown or empty
 * appid gets ret 0. It also serves icon.png, the event icon that the answers point to.
 *
 * Run from the project's root: java stubs/server/EventServer.java 8765
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class EventServer {
    private static final Path DIR = Path.of("stubs", "server");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Properties events = new Properties();
        try (Reader in = Files.newBufferedReader(DIR.resolve("events.properties"))) {
            events.load(in);
        }
        byte[] icon = Files.readAllBytes(DIR.resolve("icon.png"));
        String base = "http://127.0.0.1:" + port;

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/icon.png", exchange -> send(exchange, "image/png", icon));
        server.createContext("/", exchange -> {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String appId = form.getOrDefault("appid", "");
            String event = events.getProperty(appId);
            String json;
            if (!"getEventInfo".equals(form.get("do"))) {
                json = "{\"ret\":0,\"msg\":\"unknown do\"}";
            } else if (appId.isEmpty() || event == null) {
                json = "{\"ret\":0,\"msg\":\"unknown appid\"}";
            } else {
                String[] fields = event.trim().split("\\s+", 2);
                json = "{\"ret\":1,\"msg\":\"ok\",\"eventInfo\":{\"status\":" + Boolean.parseBoolean(fields[0])
                        + ",\"icon\":\"" + base + "/icon.png\",\"address\":\"" + fields[1] + "\"}}";
            }
            send(exchange, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("Event server on " + base + "/");
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
