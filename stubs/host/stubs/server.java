/*
 * Stand-in for the servers the app reads: Dropbox file links (lists, feeds, images, lectures), the
 * Quran audio host, the YouTube Data API v3 and its thumbnails. A small HTTP server on 127.0.0.1
 * serves stubs/www/<host>/<path>, answers the API's channels and playlistItems from
 * stubs/www/www.googleapis.com/youtube.json, and every thumbnail with stubs/www/i.ytimg.com/default.jpg. The app's fixed https hosts are sent to it by a URL
 * handler; other hosts keep the JDK's handler. The API key is not checked.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class server {
    /** Hosts the app names that this stand-in answers for. */
    static final List<String> HOSTS = Arrays.asList("dl.dropboxusercontent.com", "www.googleapis.com", "audio.example.com", "i.ytimg.com");
    /** The API's page size when a request gives no maxResults. */
    static final int PAGE = 5;
    static final File WWW = new File(System.getProperty("stubs.www", "stubs/www"));

    /**
     * Starts the server and the redirect once per JVM; the port lives in a system property, as
     * each Robolectric sandbox has its own copy of this class. With stubs.offline=true the hosts
     * are unreachable.
     */
    public static synchronized void start() throws IOException {
        if (System.getProperty("stubs.port") != null) return;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", server::handle);
        http.setExecutor(null);
        http.start();
        System.setProperty("stubs.port", String.valueOf(http.getAddress().getPort()));

        final URL jdkHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!HOSTS.contains(u.getHost()))
                    return new URL(jdkHttps, u.toString()).openConnection();
                return new URL(local(u.getHost(), u.getFile())).openConnection();
            }
        });
    }

    /** This server's address for a file (path and query) of one of HOSTS; refused while stubs.offline is set. */
    static String local(String host, String file) throws ConnectException {
        if (Boolean.getBoolean("stubs.offline"))
            throw new ConnectException("stand-in offline: " + host);
        return "http://127.0.0.1:" + System.getProperty("stubs.port") + "/" + host + file;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/octet-stream";
        if (path.startsWith("/www.googleapis.com/youtube/v3/")) {
            body = youtube(path.substring(path.lastIndexOf('/') + 1), query(exchange.getRequestURI().getRawQuery()));
            type = "application/json; charset=UTF-8";
        } else {
            File file = new File(WWW, path.startsWith("/i.ytimg.com/vi/") ? "i.ytimg.com/default.jpg" : path);
            body = file.isFile() && file.getCanonicalPath().startsWith(WWW.getCanonicalPath()) ? Files.readAllBytes(file.toPath()) : null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    /**
     * channels: the uploads playlist of the channel found by id or forUsername. playlistItems: one
     * page of that playlist's videos, with nextPageToken while more remain. Null (404) for other
     * methods.
     */
    private static byte[] youtube(String method, Map<String, String> params) throws IOException {
        JsonArray channels = new JsonParser().parse(new String(Files.readAllBytes(
                new File(WWW, "www.googleapis.com/youtube.json").toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("channels");
        JsonObject answer = new JsonObject();
        JsonArray items = new JsonArray();
        if (method.equals("channels")) {
            for (JsonElement e : channels) {
                JsonObject channel = e.getAsJsonObject();
                if (channel.get("id").getAsString().equals(params.get("id"))
                        || channel.get("username").getAsString().equals(params.get("forUsername"))) {
                    JsonObject playlists = new JsonObject();
                    playlists.addProperty("uploads", channel.get("uploads").getAsString());
                    JsonObject details = new JsonObject();
                    details.add("relatedPlaylists", playlists);
                    JsonObject item = new JsonObject();
                    item.addProperty("id", channel.get("id").getAsString());
                    item.add("contentDetails", details);
                    items.add(item);
                }
            }
        } else if (method.equals("playlistItems")) {
            String token = params.get("pageToken");
            int first = token == null || token.isEmpty() ? 0 : Integer.parseInt(token.substring("page".length()));
            for (JsonElement e : channels) {
                JsonObject channel = e.getAsJsonObject();
                if (!channel.get("uploads").getAsString().equals(params.get("playlistId"))) continue;
                JsonArray videos = channel.getAsJsonArray("videos");
                for (int i = first; i < Math.min(first + PAGE, videos.size()); i++) {
                    JsonObject video = videos.get(i).getAsJsonObject();
                    JsonObject thumbnail = new JsonObject();
                    thumbnail.addProperty("url", "https://i.ytimg.com/vi/" + video.get("videoId").getAsString() + "/default.jpg");
                    JsonObject thumbnails = new JsonObject();
                    thumbnails.add("default", thumbnail);
                    JsonObject snippet = new JsonObject();
                    snippet.addProperty("title", video.get("title").getAsString());
                    snippet.addProperty("description", video.get("description").getAsString());
                    snippet.addProperty("publishedAt", video.get("publishedAt").getAsString());
                    // As the API does, a private video comes without thumbnails.
                    if (!video.has("private")) snippet.add("thumbnails", thumbnails);
                    JsonObject details = new JsonObject();
                    details.addProperty("videoId", video.get("videoId").getAsString());
                    JsonObject item = new JsonObject();
                    item.add("snippet", snippet);
                    item.add("contentDetails", details);
                    items.add(item);
                }
                if (first + PAGE < videos.size()) answer.addProperty("nextPageToken", "page" + (first + PAGE));
                JsonObject pageInfo = new JsonObject();
                pageInfo.addProperty("totalResults", videos.size());
                pageInfo.addProperty("resultsPerPage", PAGE);
                answer.add("pageInfo", pageInfo);
            }
        } else {
            return null;
        }
        answer.add("items", items);
        return new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
    }
}
