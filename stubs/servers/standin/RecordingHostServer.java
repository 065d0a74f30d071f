/*
 * Stand-in for the host of recording files and thumbnails (not part of the app), on 127.0.0.1: serves
 * /records/<id>.<fileType> with as many bytes as the recording's size, and /thumbs/<id>.png (thumbnail.png beside
 * it), for the recordings listed in video-platform.json; anything else is 404.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

public final class RecordingHostServer {
    private static String baseUrl;

    private RecordingHostServer() {
    }

    /** Starts the server once per JVM; returns its base URL (http://127.0.0.1:port). */
    public static synchronized String start() throws IOException {
        if (baseUrl == null) {
            Iterable<JsonElement> recordings = HttpReplies.loadJson("video-platform.json").getAsJsonArray("recordings");
            byte[] thumbnail = HttpReplies.read(RecordingHostServer.class.getResourceAsStream("thumbnail.png"));
            HttpServer server = HttpReplies.server();
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                for (JsonElement element : recordings) {
                    JsonObject recording = element.getAsJsonObject();
                    String id = recording.get("id").getAsString();
                    if (path.equals("/records/" + id + "." + recording.get("fileType").getAsString())) {
                        HttpReplies.send(exchange, 200, new byte[recording.get("size").getAsInt()], "video/mp4");
                        return;
                    } else if (path.equals("/thumbs/" + id + ".png")) {
                        HttpReplies.send(exchange, 200, thumbnail, "image/png");
                        return;
                    }
                }
                HttpReplies.send(exchange, 404, new byte[0], "text/plain");
            });
            server.start();
            baseUrl = HttpReplies.baseUrl(server);
        }
        return baseUrl;
    }
}
