/*
 * Stand-in for the SSP server, which can't be had here. It serves the two requests that the SDK's
 * CentralProcessor makes, on a loopback port: an e-mail inquiry (kept and printed) and an ad
 * request, answered with an ad made from what was asked. Run it on its own with
 * "java -cp target/classes sspserver.SspServerStandIn [port]", or start it from code.
 */
package sspserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SspServerStandIn {
    private record Answer(int status, String body) {
    }

    private final HttpServer server;
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    private SspServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/email", exchange -> answer(exchange, email(record(exchange))));
        server.createContext("/ad", exchange -> answer(exchange, ad(record(exchange), "http://" + exchange.getRequestHeaders().getFirst("Host"))));
        server.start();
    }

    /** Starts the server on the port; 0 takes a free one. */
    public static SspServerStandIn start(int port) throws IOException {
        return new SspServerStandIn(port);
    }

    public static void main(String[] args) throws IOException {
        SspServerStandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("SSP server stand-in at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The form parameters of each request received, in order, with its path under "path". */
    public List<Map<String, String>> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, String> record(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("path", exchange.getRequestURI().getPath());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        requests.add(form);
        return form;
    }

    private static Answer email(Map<String, String> form) {
        System.out.println("SSP stand-in: inquiry from " + form.get("mail_to") + " (app " + form.get("app_id") + "): " + form.get("content"));
        if (isEmpty(form.get("mail_to")) || isEmpty(form.get("content"))) {
            return new Answer(400, "{\"result\":\"Fail\",\"message\":\"mail_to and content are required\"}");
        }
        return new Answer(200, "{\"result\":\"Success\"}");
    }

    private static Answer ad(Map<String, String> form, String base) throws IOException {
        String placement = form.get("placement_id");
        if (isEmpty(placement)) {
            return new Answer(400, "{\"error\":\"placement_id is required\"}");
        }
        String format = String.valueOf(form.get("format"));
        String text = format + " ad for " + placement + (form.containsKey("width") ? " (" + form.get("width") + "x" + form.get("height") + ")" : "");
        String encoded = URLEncoder.encode(placement, "UTF-8");
        StringBuilder json = new StringBuilder("{\"format\":").append(quote(format))
                .append(",\"text\":").append(quote(text))
                .append(",\"bg_color\":").append(quote(String.format("#%06X", placement.hashCode() & 0x7F7F7F)))
                .append(",\"landing_url\":").append(quote(base + "/landing/" + encoded));
        if (format.contains("VIDEO")) {
            json.append(",\"video_url\":").append(quote(base + "/video/" + encoded + ".mp4"));
        }
        return new Answer(200, json.append('}').toString());
    }

    private static void answer(HttpExchange exchange, Answer answer) throws IOException {
        byte[] body = answer.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.status(), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String quote(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
