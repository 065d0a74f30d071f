/*
 * Stand-in for the push server (not part of the app), on 127.0.0.1:
 * - the HTTP API that com.cn21.push.account.NetAccessor speaks, under /api/v3/client/ (form POSTs signed with
 *   HmacSHA1 of the app secret): register, getMqttInfo, bindMobile, bindAccount, unbindAccount, reportAgent;
 * - the MQTT 3.1.1 subset that the push client needs: CONNECT/CONNACK (the login it handed out, a registered
 *   openId as client id), PINGREQ/PINGRESP, PUBLISH from the client (the "/PubAck" acks), DISCONNECT, and
 *   push(), which writes a PUBLISH on the device's app-id topic to its connection, with no subscription.
 * Apps and the MQTT login come from push-server.properties beside this file. What it was asked and what it got
 * is kept in events(), one line each.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PushServer {
    private final Properties data = new Properties();
    private final HttpServer http;
    private final ServerSocket mqtt;
    private final Map<String, Long> devices = new ConcurrentHashMap<>();          // openId -> appId
    private final Map<String, Set<String>> accounts = new ConcurrentHashMap<>();  // openId -> bound accounts
    private final Map<String, Socket> sessions = new ConcurrentHashMap<>();       // openId -> MQTT connection
    private final List<String> events = new CopyOnWriteArrayList<>();

    private PushServer() throws IOException {
        try (InputStream in = PushServer.class.getResourceAsStream("push-server.properties")) {
            data.load(in);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/api/v3/client/", this::handle);
        http.start();
        mqtt = new ServerSocket(0, 50, loopback);
        daemon(this::accept);
    }

    public static PushServer start() throws IOException {
        return new PushServer();
    }

    /** The push SDK's base URL on this server (the value of -Dcn21push.baseUrl). */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v3/client/";
    }

    public List<String> events() {
        return events;
    }

    /** Sends a message to a connected device, on its app id topic; false when it is not connected. */
    public boolean push(String openId, String json) {
        Socket socket = sessions.get(openId);
        if (socket == null) {
            return false;
        }
        byte[] topic = String.valueOf(devices.get(openId)).getBytes(StandardCharsets.UTF_8);
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(topic.length >> 8);
        body.write(topic.length & 0xff);
        body.write(topic, 0, topic.length);
        body.write(payload, 0, payload.length);
        // The PUBLISH goes out with QoS 0 and no packet id to the device's connection whether or
        // not it subscribed to the topic, while an MQTT 3.1.1 broker delivers only to matching
        // subscriptions.
        return send(socket, 0x30, body.toByteArray());
    }

    /** Drops a device's MQTT connection, as a lost network would. */
    public void drop(String openId) throws IOException {
        Socket socket = sessions.remove(openId);
        if (socket != null) {
            socket.close();
        }
    }

    // ---- HTTP API

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v3/client/".length());
        Map<String, String> p = new TreeMap<>();
        for (String pair : new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String answer = answer(path, p);
        events.add("POST /" + path + " " + p + " " + answer);
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String answer(String path, Map<String, String> p) {
        String secret = data.getProperty("app." + p.get("appId"));
        if (secret == null) {
            return result(1001, "unknown app");
        }
        String sign = p.remove("sign");
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            signed.append(signed.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        if (!hmacSha1(signed.toString(), secret).equalsIgnoreCase(String.valueOf(sign))) {
            return result(1002, "bad sign");
        }
        long appId = Long.parseLong(p.get("appId"));
        if ("register".equals(path)) {
            String openId = UUID.nameUUIDFromBytes((appId + "/" + p.get("deviceId")).getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "");
            devices.put(openId, appId);
            return serverInfo(openId);
        }
        String openId = p.get("openId");
        if (!Long.valueOf(appId).equals(devices.get(openId))) {
            return result(1003, "unknown openId");
        }
        switch (path) {
            case "getMqttInfo":
                return serverInfo(null);
            case "bindMobile":
            case "reportAgent":
                return result(0, "success");
            case "bindAccount":
                accounts.computeIfAbsent(openId, k -> ConcurrentHashMap.newKeySet()).add(p.get("account"));
                return result(0, "success");
            case "unbindAccount":
                Set<String> bound = accounts.get(openId);
                return bound != null && bound.remove(p.get("account")) ? result(0, "success") : result(1004, "not bound");
            default:
                return null;
        }
    }

    private String serverInfo(String openId) {
        String server = "{\"ip\":\"127.0.0.1\",\"port\":\"" + mqtt.getLocalPort() + "\",\"user\":\""
                + data.getProperty("mqtt.user") + "\",\"password\":\"" + Base64.getEncoder().encodeToString(
                data.getProperty("mqtt.password").getBytes(StandardCharsets.UTF_8)) + "\"}";
        return "{\"code\":0,\"message\":\"success\"," + (openId == null ? "" : "\"openId\":\"" + openId + "\",")
                + "\"keepalive\":" + data.getProperty("keepalive") + ",\"v4server\":" + server + ",\"v6server\":" + server + "}";
    }

    private static String result(int code, String message) {
        return "{\"code\":" + code + ",\"message\":\"" + message + "\"}";
    }

    private static String hmacSha1(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- MQTT

    private void accept() {
        try {
            while (true) {
                Socket socket = mqtt.accept();
                daemon(() -> serve(socket));
            }
        } catch (IOException e) {
            // the server socket is closed
        }
    }

    private void serve(Socket socket) {
        String openId = null;
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                int header = in.read();
                if (header < 0) {
                    break;
                }
                int length = 0;
                for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
                    b = in.readUnsignedByte();
                    length |= (b & 0x7f) << shift;
                }
                byte[] body = new byte[length];
                in.readFully(body);
                DataInputStream packet = new DataInputStream(new ByteArrayInputStream(body));
                int type = header >> 4;
                if (type == 1 && openId == null) {                 // CONNECT
                    utf(packet);                                   // protocol name
                    packet.readUnsignedByte();                     // level
                    int flags = packet.readUnsignedByte();
                    packet.readUnsignedShort();                    // keep alive
                    String clientId = utf(packet);
                    if ((flags & 0x04) != 0) {                     // a will: topic and message
                        utf(packet);
                        utf(packet);
                    }
                    String user = (flags & 0x80) != 0 ? utf(packet) : null;
                    String password = (flags & 0x40) != 0 ? utf(packet) : null;
                    int code = !data.getProperty("mqtt.user").equals(user)
                            || !data.getProperty("mqtt.password").equals(password) ? 4
                            : devices.containsKey(clientId) ? 0 : 2;
                    events.add("connect " + clientId + " " + code);
                    send(socket, 0x20, new byte[] {0, (byte) code});
                    if (code != 0) {
                        break;
                    }
                    openId = clientId;
                    Socket old = sessions.put(openId, socket);
                    if (old != null) {
                        old.close();
                    }
                } else if (type == 3 && openId != null) {          // PUBLISH
                    String topic = utf(packet);
                    int qos = (header >> 1) & 3;
                    if (qos > 0) {
                        int id = packet.readUnsignedShort();
                        // QoS 2 gets PUBREC here, but the client's following PUBREL is outside the
                        // subset and ends the connection, so a QoS 2 exchange never completes.
                        send(socket, qos == 1 ? 0x40 : 0x50, new byte[] {(byte) (id >> 8), (byte) id});
                    }
                    events.add("publish " + openId + " " + topic + " " + new String(readAll(packet), StandardCharsets.UTF_8));
                } else if (type == 12 && openId != null) {         // PINGREQ
                    send(socket, 0xd0, new byte[0]);
                } else {                                           // DISCONNECT, or a packet outside the subset
                    // SUBSCRIBE and UNSUBSCRIBE end the connection here with no SUBACK or
                    // UNSUBACK; a second CONNECT, or any packet before CONNECT, ends it too, as
                    // MQTT 3.1.1 requires.
                    break;
                }
            }
        } catch (IOException e) {
            // the connection is gone
        } finally {
            if (openId != null) {
                sessions.remove(openId, socket);
                events.add("disconnect " + openId);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static String utf(DataInputStream in) throws IOException {
        byte[] text = new byte[in.readUnsignedShort()];
        in.readFully(text);
        return new String(text, StandardCharsets.UTF_8);
    }

    private static boolean send(Socket socket, int header, byte[] body) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(header);
        int length = body.length;
        do {
            packet.write((length & 0x7f) | (length > 0x7f ? 0x80 : 0));
            length >>= 7;
        } while (length > 0);
        packet.write(body, 0, body.length);
        try {
            synchronized (socket) {
                OutputStream out = socket.getOutputStream();
                out.write(packet.toByteArray());
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "push-standin");
        thread.setDaemon(true);
        thread.start();
    }
}
