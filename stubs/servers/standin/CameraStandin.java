/*
 * Stand-in for a surveillance camera (not part of the app): an RTSP 1.0 server on 127.0.0.1 that answers
 * OPTIONS, DESCRIBE, SETUP (RTP over the RTSP connection, interleaved), PLAY and TEARDOWN, and streams the frames
 * of the requested path from camera.txt beside it, in a loop at the path's frame rate, as interleaved packets.
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class CameraStandin {
    /** A path's stream: its media ("video" or "audio"), frame rate and frames. */
    static final class Stream {
        final String media;
        final int rate;
        final List<byte[]> frames = new ArrayList<>();

        Stream(String media, int rate) {
            this.media = media;
            this.rate = rate;
        }
    }

    private final ServerSocket server;
    private final Map<String, Stream> streams;
    private final AtomicInteger playing = new AtomicInteger();

    private CameraStandin(ServerSocket server, Map<String, Stream> streams) {
        this.server = server;
        this.streams = streams;
    }

    /** Starts the camera on a free port of 127.0.0.1. */
    public static CameraStandin start() throws IOException {
        CameraStandin camera = new CameraStandin(new ServerSocket(0, 16, InetAddress.getLoopbackAddress()), load());
        Thread accept = new Thread(camera::accept, "camera-standin");
        accept.setDaemon(true);
        accept.start();
        return camera;
    }

    /** The rtsp URL of a path of this camera. */
    public String url(String path) {
        return "rtsp://127.0.0.1:" + server.getLocalPort() + "/" + path;
    }

    /** How many sessions are streaming now. */
    public int playing() {
        return playing.get();
    }

    public void stop() throws IOException {
        server.close();
    }

    private static Map<String, Stream> load() throws IOException {
        Map<String, Stream> streams = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                CameraStandin.class.getResourceAsStream("camera.txt"), StandardCharsets.US_ASCII))) {
            Stream current = null;
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\s+");
                if (f[0].equals("stream")) {
                    current = new Stream(f[2], Integer.parseInt(f[3]));
                    streams.put(f[1], current);
                } else {
                    current.frames.add(hex(line.replaceAll("\\s", "")));
                }
            }
        }
        return streams;
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread t = new Thread(() -> serve(client), "camera-standin-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One RTSP session: reads requests until TEARDOWN or the client leaves. */
    private void serve(Socket client) {
        String session = null;
        Stream stream = null;
        Thread sender = null;
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                String requestLine = line(in);
                if (requestLine == null) {
                    return;
                }
                Map<String, String> headers = new HashMap<>();
                for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
                    int colon = h.indexOf(':');
                    headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                }
                String[] req = requestLine.split(" ");
                String cseq = headers.get("cseq");
                String path = req.length > 1 ? URI.create(req[1]).getPath().replaceFirst("^/", "") : "";
                Stream requested = streams.get(path.replaceFirst("/trackID=\\d+$", ""));
                switch (req[0]) {
                    case "OPTIONS":
                        reply(out, 200, "OK", cseq, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n", null);
                        break;
                    case "DESCRIBE":
                        if (requested == null) {
                            reply(out, 404, "Not Found", cseq, "", null);
                        } else {
                            String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=" + path + "\r\nt=0 0\r\n"
                                    + (requested.media.equals("audio") ? "m=audio 0 RTP/AVP 0\r\n" : "m=video 0 RTP/AVP 96\r\n")
                                    + "a=control:trackID=0\r\n";
                            reply(out, 200, "OK", cseq, "Content-Base: " + req[1] + "/\r\nContent-Type: application/sdp\r\n", sdp);
                        }
                        break;
                    case "SETUP":
                        String transport = headers.getOrDefault("transport", "");
                        if (requested == null) {
                            reply(out, 404, "Not Found", cseq, "", null);
                        } else if (!transport.contains("RTP/AVP/TCP") || !transport.contains("interleaved=0-1")) {
                            reply(out, 461, "Unsupported Transport", cseq, "", null);
                        } else {
                            stream = requested;
                            session = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                            // The Transport header goes back exactly as the client sent it;
                            // nothing here picks or adds transport parameters.
                            reply(out, 200, "OK", cseq, "Transport: " + transport + "\r\nSession: " + session + "\r\n", null);
                        }
                        break;
                    case "PLAY":
                        if (session == null || !session.equals(headers.get("session"))) {
                            reply(out, 454, "Session Not Found", cseq, "", null);
                        } else {
                            // Any Range header is ignored: streaming starts at the first frame,
                            // and a second PLAY neither restarts nor moves it.
                            reply(out, 200, "OK", cseq, "Session: " + session + "\r\n", null);
                            if (sender == null) {
                                Stream playingStream = stream;
                                sender = new Thread(() -> send(s, out, playingStream), "camera-standin-stream");
                                sender.setDaemon(true);
                                sender.start();
                            }
                        }
                        break;
                    case "TEARDOWN":
                        reply(out, 200, "OK", cseq, "", null);
                        // TEARDOWN here also closes the connection and so stops the stream, while
                        // in RTSP 1.0 the same connection could carry further requests.
                        return;
                    default:
                        reply(out, 405, "Method Not Allowed", cseq, "", null);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            if (sender != null) {
                sender.interrupt();
            }
        }
    }

    /** Streams the frames in a loop as interleaved packets on channel 0, until the session ends. */
    private void send(Socket s, OutputStream out, Stream stream) {
        playing.incrementAndGet();
        try {
            for (int i = 0; !s.isClosed(); i = (i + 1) % stream.frames.size()) {
                byte[] frame = stream.frames.get(i);
                synchronized (out) {
                    // Frame bytes go out exactly as listed in camera.txt, one interleaved packet
                    // each; nothing here adds RTP headers, sequence numbers or timestamps, and no
                    // RTCP is ever sent on channel 1.
                    out.write(new byte[]{'$', 0, (byte) (frame.length >> 8), (byte) frame.length});
                    out.write(frame);
                    out.flush();
                }
                Thread.sleep(1000 / stream.rate);
            }
        } catch (IOException | InterruptedException e) {
            // the session ended
        } finally {
            playing.decrementAndGet();
        }
    }

    private static void reply(OutputStream out, int code, String reason, String cseq, String headers, String body)
            throws IOException {
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.US_ASCII);
        String head = "RTSP/1.0 " + code + " " + reason + "\r\nCSeq: " + cseq + "\r\n" + headers
                + (body == null ? "" : "Content-Length: " + content.length + "\r\n") + "\r\n";
        synchronized (out) {
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(content);
            out.flush();
        }
    }

    /** One CRLF-ended line, or null at the end of the stream. */
    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                return b.size() == 0 ? null : b.toString("US-ASCII");
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString("US-ASCII");
    }
}
