/*
 * Stand-in for the two outside sources that LiveStatus reads and no machine here reaches: the
 * channels' JSON API (GET /json/<channel>) and their public preview pages (GET /s/<channel>).
 * It keeps posts per channel in memory; POST /post/<channel>[?ago=SECONDS] adds one, with the
 * UTF-8 body as its text, dated now or that far back, and answers its id. No post is canned.
 * Start: java stubs/ChannelServer.java PORT (on 127.0.0.1); the app reads it with -Dmonitor.host.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ChannelServer {
    private record Post(int id, long at, String text) {}

    private final Map<String, List<Post>> channels = new HashMap<>();
    private final HttpServer http;

    public ChannelServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/post/", this::post);
        http.createContext("/json/", exchange -> answer(exchange, 200, "application/json", json(posts(exchange, "/json/"))));
        http.createContext("/s/", exchange -> answer(exchange, 200, "text/html", html(channel(exchange, "/s/"), posts(exchange, "/s/"))));
        http.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("ChannelServer on " + new ChannelServer(Integer.parseInt(args[0])).host());
    }

    public String host() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void post(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "text/plain", "POST only");
            return;
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        long ago = Long.parseLong(query(exchange, "ago", "0"));
        int id;
        synchronized (channels) {
            List<Post> list = channels.computeIfAbsent(channel(exchange, "/post/"), key -> new ArrayList<>());
            id = list.size() + 1;
            list.add(new Post(id, System.currentTimeMillis() - ago * 1000L, text));
        }
        answer(exchange, 200, "text/plain", String.valueOf(id));
    }

    /** The channel's newest posts, at most ?limit= of them, oldest first. */
    private List<Post> posts(HttpExchange exchange, String prefix) {
        int limit = Integer.parseInt(query(exchange, "limit", "50"));
        synchronized (channels) {
            List<Post> list = channels.getOrDefault(channel(exchange, prefix), List.of());
            return new ArrayList<>(list.subList(Math.max(0, list.size() - limit), list.size()));
        }
    }

    private static String channel(HttpExchange exchange, String prefix) {
        return exchange.getRequestURI().getPath().substring(prefix.length());
    }

    private static String query(HttpExchange exchange, String name, String fallback) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return fallback;
    }

    /** {"messages":[{"id":…,"date":<seconds>,"message":"…"}]}, as the JSON API answers. */
    private static String json(List<Post> posts) {
        StringBuilder out = new StringBuilder("{\"messages\":[");
        for (Post post : posts) {
            if (out.charAt(out.length() - 1) == '}') out.append(',');
            out.append("{\"id\":").append(post.id).append(",\"date\":").append(post.at / 1000)
                    .append(",\"message\":\"");
            for (char c : post.text.toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append("\"}");
        }
        return out.append("]}").toString();
    }

    /** The preview page's markup: a message wrap per post with its text, date and link. */
    private static String html(String channel, List<Post> posts) {
        // The page holds only the history section with a text and a date link per post; the public
        // t.me/s preview page wraps these in much more markup, such as the channel header and view
        // counts.
        StringBuilder out = new StringBuilder("<!DOCTYPE html><html><body><section class=\"tgme_channel_history\">");
        for (Post post : posts) {
            String text = post.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("\n", "<br/>");
            out.append("<div class=\"tgme_widget_message_wrap\"><div class=\"tgme_widget_message\">")
                    .append("<div class=\"tgme_widget_message_text\" dir=\"auto\">").append(text).append("</div>")
                    .append("<a class=\"tgme_widget_message_date\" href=\"https://t.me/").append(channel).append('/')
                    .append(post.id).append("\"><time datetime=\"")
                    .append(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").format(
                            Instant.ofEpochSecond(post.at / 1000).atOffset(ZoneOffset.UTC)))
                    .append("\"></time></a></div></div>");
        }
        return out.append("</section></body></html>").toString();
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
