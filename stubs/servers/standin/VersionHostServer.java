/*
 * Stand-in for the latest-version host (not part of the app), on 127.0.0.1: GET /apps/latest/<app id>?api_token=..
 * answers the version record of version-host.properties beside it (versionShort, changelog, and installUrl on this
 * server); GET /apk/<file> sends the package file it names, with its Content-Length. A wrong api_token gets 401, an
 * unknown app or file 404.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

public final class VersionHostServer {
    private static String baseUrl;
    private static final Properties record = new Properties();

    private VersionHostServer() {
    }

    /** Starts the server once per JVM; returns its base URL (http://127.0.0.1:port). */
    public static synchronized String start() throws IOException {
        if (baseUrl == null) {
            record.load(new InputStreamReader(VersionHostServer.class.getResourceAsStream("version-host.properties"), StandardCharsets.UTF_8));
            String apk = record.getProperty("apk");
            byte[] apkBytes = HttpReplies.read(VersionHostServer.class.getResourceAsStream(apk));
            HttpServer server = HttpReplies.server();
            server.createContext("/apps/latest/", exchange -> {
                Map<String, String> params = HttpReplies.params(exchange);
                if (!exchange.getRequestURI().getPath().equals("/apps/latest/" + record.getProperty("appId"))) {
                    HttpReplies.sendJson(exchange, 404, "");
                } else if (!record.getProperty("apiToken").equals(params.get("api_token"))) {
                    HttpReplies.sendJson(exchange, 401, "");
                } else {
                    JsonObject version = new JsonObject();
                    version.addProperty("versionShort", record.getProperty("versionShort"));
                    version.addProperty("changelog", record.getProperty("changelog"));
                    version.addProperty("installUrl", baseUrl + "/apk/" + apk);
                    HttpReplies.sendJson(exchange, 200, version.toString());
                }
            });
            server.createContext("/apk/", exchange -> {
                boolean known = exchange.getRequestURI().getPath().equals("/apk/" + apk);
                HttpReplies.send(exchange, known ? 200 : 404, known ? apkBytes : new byte[0], "application/vnd.android.package-archive");
            });
            server.start();
            baseUrl = HttpReplies.baseUrl(server);
        }
        return baseUrl;
    }

    /** Changes the latest version the host answers (its versionShort), as a new release on the host would. */
    public static void setVersionShort(String versionShort) {
        record.setProperty("versionShort", versionShort);
    }
}
