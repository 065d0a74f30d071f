/*
 * Stand-in for the video platform's API (not part of the app), on 127.0.0.1: the WCMS endpoints that ApiUrls
 * names under /imsp-webapp/WCMS/ and the push openId report. Users, the region/group tree, devices, the stream
 * URL of each quality and the recordings of each device come from video-platform.json beside it. A token is valid
 * when TokenRegistry knows it (the sign-in stand-in issues them); any other gets code 10008, and getUserInfo an
 * empty body. Stream and file URLs go out AES-encrypted with the app secret, as CipherUtils.decrypt reads them;
 * the stream URLs point at the camera stand-in named by the setting standin.camera.address (host:port).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class VideoPlatformServer {
    public static final String WCMS_PATH = "/imsp-webapp/WCMS/";
    public static final String OPEN_ID_PATH = "/professionPlatform/capi/devicePro/pushOpenId";

    private static String baseUrl;
    private final JsonObject data;

    private VideoPlatformServer(JsonObject data) {
        this.data = data;
    }

    /** Starts the server once per JVM; returns its base URL (http://127.0.0.1:port) to put before the paths. */
    public static synchronized String start() throws IOException {
        if (baseUrl == null) {
            VideoPlatformServer platform = new VideoPlatformServer(HttpReplies.loadJson("video-platform.json"));
            HttpServer server = HttpReplies.server();
            server.createContext(WCMS_PATH, platform::wcms);
            server.createContext(OPEN_ID_PATH, platform::pushOpenId);
            server.start();
            baseUrl = HttpReplies.baseUrl(server);
        }
        return baseUrl;
    }

    private void wcms(HttpExchange exchange) throws IOException {
        Map<String, String> params = HttpReplies.params(exchange);
        String account = TokenRegistry.accountOf(params.get("accessToken"));
        String operation = exchange.getRequestURI().getPath().substring(WCMS_PATH.length());
        JsonObject reply;
        if ("getUserInfo".equals(operation)) {
            JsonObject user = account == null ? null : find("users", "mobile", account);
            if (user == null && account != null) {
                user = new JsonObject();
                user.addProperty("mobile", account);
            }
            HttpReplies.sendJson(exchange, 200, user == null ? "" : user.toString());
            return;
        } else if (account == null) {
            reply = result(10008, "token已失效");
        } else if ("getLevelReginWithGroup".equals(operation)) {
            reply = groups(params.get("id"));
        } else if ("getDeviceList".equals(operation)) {
            String groupId = params.get("groupId");
            reply = devices(device -> device.get("groupId").getAsString().equals(groupId));
        } else if ("getBlurDeviceList".equals(operation)) {
            String text = params.get("deviceCodeOrName");
            reply = devices(device -> text != null && (device.get("deviceCode").getAsString().contains(text)
                    || device.get("deviceName").getAsString().contains(text)));
        } else if ("getRealVideo".equals(operation)) {
            reply = realVideo(params.get("deviceCode"), params.get("mediaType"));
        } else if ("getCloudFileList".equals(operation)) {
            reply = recordings(params.get("deviceCode"), params.get("startTime"), params.get("endTime"), params.get("orderBy"));
        } else if ("getFileUrlById".equals(operation)) {
            reply = fileUrl(params.get("deviceCode"), params.get("id"));
        } else {
            HttpReplies.sendJson(exchange, 404, "");
            return;
        }
        HttpReplies.sendJson(exchange, 200, reply.toString());
    }

    private void pushOpenId(HttpExchange exchange) throws IOException {
        Map<String, String> params = HttpReplies.params(exchange);
        JsonObject reply = new JsonObject();
        String openId = params.get("openId");
        int code = TokenRegistry.accountOf(params.get("accessToken")) == null ? 10008
                : openId == null || openId.isEmpty() ? 1 : 0;
        reply.addProperty("code", code);
        reply.addProperty("message", code == 0 ? "成功" : code == 1 ? "openId为空" : "token已失效");
        HttpReplies.sendJson(exchange, 200, reply.toString());
    }

    /** The groups under the parent id ("" for the top level), with their device counts. */
    private JsonObject groups(String parentId) {
        JsonArray list = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("groups")) {
            JsonObject group = element.getAsJsonObject();
            if (group.get("parentId").getAsString().equals(parentId == null || parentId.isEmpty() ? "0" : parentId)) {
                int id = group.get("id").getAsInt();
                JsonObject item = new JsonObject();
                item.addProperty("id", id);
                item.addProperty("name", group.get("name").getAsString());
                item.addProperty("type", group.get("type").getAsInt());
                int[] counts = new int[2];
                count(id, counts);
                item.addProperty("hasChildren", counts[0] > 0 || find("groups", "parentId", String.valueOf(id)) != null);
                item.addProperty("deviceCount", counts[0]);
                item.addProperty("onlineDeviceCount", counts[1]);
                list.add(item);
            }
        }
        JsonObject reply = result(0, "成功");
        reply.add("reginWithGroupList", list);
        return reply;
    }

    /** Adds the devices (and those online) of the group and of every group below it. */
    private void count(int groupId, int[] counts) {
        for (JsonElement element : data.getAsJsonArray("devices")) {
            JsonObject device = element.getAsJsonObject();
            if (device.get("groupId").getAsInt() == groupId) {
                counts[0]++;
                counts[1] += device.get("onlineStatus").getAsBoolean() ? 1 : 0;
            }
        }
        for (JsonElement element : data.getAsJsonArray("groups")) {
            if (element.getAsJsonObject().get("parentId").getAsInt() == groupId) {
                count(element.getAsJsonObject().get("id").getAsInt(), counts);
            }
        }
    }

    private JsonObject devices(Predicate<JsonObject> filter) {
        JsonArray list = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("devices")) {
            if (filter.test(element.getAsJsonObject())) {
                list.add(element);
            }
        }
        if (list.size() == 0) {
            return result(10001, "未查询到数据");
        }
        JsonObject reply = result(0, "成功");
        reply.add("deviceList", list);
        return reply;
    }

    private JsonObject realVideo(String deviceCode, String mediaType) throws IOException {
        JsonObject device = find("devices", "deviceCode", deviceCode);
        JsonElement stream = mediaType == null ? null : data.getAsJsonObject("streams").get(mediaType);
        if (device == null || stream == null) {
            return result(1, "设备或码流不存在");
        } else if (!device.get("onlineStatus").getAsBoolean()) {
            return result(1, "设备不在线");
        }
        String camera = System.getProperty("standin.camera.address", "127.0.0.1:554");
        JsonObject reply = result(0, "成功");
        reply.addProperty("mediaType", mediaType);
        reply.addProperty("url", encrypt(stream.getAsString().replace("{camera}", camera)));
        return reply;
    }

    /** The device's recordings that lie inside [startTime, endTime] ("yyyy-MM-dd HH:mm"); orderBy "1" lists the newest first. */
    private JsonObject recordings(String deviceCode, String startTime, String endTime, String orderBy) throws IOException {
        String from = stamp(startTime);
        String to = stamp(endTime);
        JsonArray list = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("recordings")) {
            JsonObject recording = element.getAsJsonObject();
            String start = recording.get("start").getAsString();
            String end = recording.get("end").getAsString();
            if (recording.get("deviceCode").getAsString().equals(deviceCode) && start.compareTo(from) >= 0 && end.compareTo(to) <= 0) {
                String id = recording.get("id").getAsString();
                JsonObject item = new JsonObject();
                item.addProperty("id", id);
                item.addProperty("name", start + "-" + end + "_" + id + "." + recording.get("fileType").getAsString());
                item.addProperty("fileType", recording.get("fileType").getAsString());
                item.addProperty("iconUrl", RecordingHostServer.start() + "/thumbs/" + id + ".png");
                item.addProperty("size", recording.get("size").getAsInt());
                list.add(item);
            }
        }
        if ("1".equals(orderBy)) {
            JsonArray newestFirst = new JsonArray();
            for (int i = list.size() - 1; i >= 0; i--) {
                newestFirst.add(list.get(i));
            }
            list = newestFirst;
        }
        JsonObject reply = result(0, list.size() == 0 ? "未查询到数据" : "成功");
        reply.add("data", list.size() == 0 ? null : list);
        return reply;
    }

    private JsonObject fileUrl(String deviceCode, String id) throws IOException {
        JsonObject recording = find("recordings", "id", id);
        if (recording == null || !recording.get("deviceCode").getAsString().equals(deviceCode)) {
            return result(1, "录像不存在");
        }
        JsonObject reply = result(0, "成功");
        reply.addProperty("url", encrypt(RecordingHostServer.start() + "/records/" + id + "." + recording.get("fileType").getAsString()));
        return reply;
    }

    /** "yyyy-MM-dd HH:mm" as the 14 digits of a recording's start or end. */
    private static String stamp(String time) {
        return ((time == null ? "" : time.replaceAll("\\D", "")) + "00000000000000").substring(0, 14);
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (element.getAsJsonObject().get(key).getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject result(int code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        return reply;
    }

    /** AES/ECB/PKCS5Padding keyed by the MD5 of the app secret, in Base64. */
    private String encrypt(String text) throws IOException {
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(data.get("appSecret").getAsString().getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
