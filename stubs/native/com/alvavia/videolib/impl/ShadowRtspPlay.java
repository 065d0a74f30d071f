/*
 * Stand-in for the native RTSP client library (live555) behind RtspPlay, as a Robolectric shadow: NDKconnect speaks
 * RTSP 1.0 to the camera (OPTIONS, DESCRIBE, SETUP with RTP interleaved over the connection, PLAY) and hands each
 * packet of channel 0 to the callback until NDKdisconnect, which tears down every open session.
 */
package com.alvavia.videolib.impl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each NDKconnect call blocks its caller: it adds a Session to the shared SESSIONS set, runs the
 * four-step handshake, and then reads interleaved packets until the connection ends or fails. A
 * failed handshake step gives -1. NDKdisconnect removes each session from the set before closing
 * it, so the read failure that follows in the blocked NDKconnect gives 0 instead of -1.
 * NDKdisconnect returns how many sessions it ended.
 */
@Implements(RtspPlay.class)
public class ShadowRtspPlay {
    /** An open RTSP session. */
    private static final class Session {
        final Socket socket = new Socket();
        String url;
        String id;
        int cseq;

        synchronized void request(String method, String headers) throws IOException {
            String req = method + " " + url + " RTSP/1.0\r\nCSeq: " + ++cseq + "\r\nUser-Agent: RtspPlay\r\n"
                    + (id == null ? "" : "Session: " + id + "\r\n") + headers + "\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(req.getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    private static final Set<Session> SESSIONS = ConcurrentHashMap.newKeySet();

    @Implementation
    protected static int NDKconnect(PlayCallBack.DataCallBack callBack, String url, int userData) {
        Session session = new Session();
        SESSIONS.add(session);
        try {
            URI uri = new URI(url);
            if (!"rtsp".equals(uri.getScheme()) || uri.getHost() == null) {
                return -1;
            }
            session.url = url;
            session.socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort()), 5000);
            DataInputStream in = new DataInputStream(session.socket.getInputStream());
            session.request("OPTIONS", "");
            if (response(in, session) != 200) {
                return -1;
            }
            session.request("DESCRIBE", "Accept: application/sdp\r\n");
            if (response(in, session) != 200) {
                return -1;
            }
            session.request("SETUP", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
            if (response(in, session) != 200 || session.id == null) {
                return -1;
            }
            session.request("PLAY", "Range: npt=0.000-\r\n");
            if (response(in, session) != 200) {
                return -1;
            }
            while (true) {
                int first = in.read();
                if (first < 0) {
                    return 0;
                }
                if (first != '$') {
                    // an RTSP reply (to TEARDOWN) between the packets
                    skipReply(in);
                    continue;
                }
                int channel = in.readUnsignedByte();
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                if (channel == 0) {
                    callBack.onInputData(packet, packet.length, userData);
                }
            }
        } catch (Exception e) {
            return SESSIONS.contains(session) ? -1 : 0;
        } finally {
            SESSIONS.remove(session);
            close(session);
        }
    }

    @Implementation
    protected static int NDKdisconnect() {
        int ended = 0;
        for (Session session : SESSIONS) {
            SESSIONS.remove(session);
            try {
                session.request("TEARDOWN", "");
            } catch (IOException e) {
                // the camera has gone already
            }
            close(session);
            ended++;
        }
        return ended;
    }

    /** Reads a reply: its status code; keeps the session id that the camera hands out. */
    private static int response(InputStream in, Session session) throws IOException {
        String[] status = line(in).split(" ");
        int length = 0;
        for (String h; !(h = line(in)).isEmpty(); ) {
            String name = h.substring(0, h.indexOf(':')).trim();
            String value = h.substring(h.indexOf(':') + 1).trim();
            if (name.equalsIgnoreCase("Session")) {
                session.id = value.split(";")[0];
            } else if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(value);
            }
        }
        new DataInputStream(in).readFully(new byte[length]);
        return status.length > 1 && status[0].startsWith("RTSP/") ? Integer.parseInt(status[1]) : -1;
    }

    private static void skipReply(InputStream in) throws IOException {
        while (!line(in).isEmpty()) {
            // headers of a reply without a body
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString("US-ASCII");
    }

    private static void close(Session session) {
        try {
            session.socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
