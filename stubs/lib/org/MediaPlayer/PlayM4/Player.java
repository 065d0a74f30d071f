/*
 * Stand-in for the camera vendor's PlayM4 player SDK (not served by any registry). It decodes nothing: it takes
 * the stream of each port and counts it, reports each packet as a frame through the display callback and answers
 * a picture as a small JPEG once data has arrived.
 */
package org.MediaPlayer.PlayM4;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A single shared instance keeps a map from port numbers to Port records. getPort hands out
 * numbers in rising order and never reuses them. Each call looks up its port under the instance
 * lock and gives false for a port that is unknown or freed. A stream must be opened before play or
 * inputData succeed, and play must come before pause, fast or slow. inputData calls the display
 * callback outside the lock.
 */
public class Player {
    private static final Player INSTANCE = new Player();

    public static class MPInteger {
        public int value;
    }

    /** What a port holds: its stream state and what it has been fed. */
    public static class Port {
        public boolean open;
        public boolean playing;
        public boolean paused;
        public boolean sound;
        public int speed;
        public long bytes;
        public int frames;
        public byte[] header;
        PlayerCallBack.PlayerDisplayCB display;
    }

    private final Map<Integer, Port> ports = new HashMap<>();
    private int nextPort;

    public static Player getInstance() {
        return INSTANCE;
    }

    public synchronized int getPort() {
        int port = nextPort++;
        ports.put(port, new Port());
        return port;
    }

    /** The state of a port handed out by getPort, or null once it is freed. */
    public synchronized Port port(int port) {
        return ports.get(port);
    }

    public synchronized boolean freePort(int port) {
        return ports.remove(port) != null;
    }

    public synchronized boolean setStreamOpenMode(int port, int mode) {
        return ports.containsKey(port);
    }

    public synchronized boolean setSecretKey(int port, int keyType, byte[] key, int keyBits) {
        return ports.containsKey(port) && key != null && key.length * 8 == keyBits;
    }

    public synchronized boolean openStream(int port, byte[] head, int headSize, int bufPoolSize) {
        Port p = ports.get(port);
        if (p == null || head == null || headSize > head.length) {
            return false;
        }
        p.header = java.util.Arrays.copyOf(head, headSize);
        p.open = true;
        return true;
    }

    public synchronized boolean play(int port, SurfaceHolder holder) {
        Port p = ports.get(port);
        if (p == null || !p.open) {
            return false;
        }
        p.playing = true;
        p.paused = false;
        p.speed = 0;
        return true;
    }

    public synchronized boolean stop(int port) {
        Port p = ports.get(port);
        if (p == null) {
            return false;
        }
        p.playing = false;
        return true;
    }

    public synchronized boolean closeStream(int port) {
        Port p = ports.get(port);
        if (p == null) {
            return false;
        }
        p.open = false;
        return true;
    }

    public boolean inputData(int port, byte[] data, int len) {
        PlayerCallBack.PlayerDisplayCB cb;
        int frame;
        synchronized (this) {
            Port p = ports.get(port);
            if (p == null || !p.open || data == null || len < 0 || len > data.length) {
                return false;
            }
            p.bytes += len;
            frame = ++p.frames;
            cb = p.display;
        }
        if (cb != null) {
            cb.onDisplay(port, data, len, 0, 0, frame, 0, 0);
        }
        return true;
    }

    public synchronized boolean playSound(int port) {
        Port p = ports.get(port);
        if (p == null) {
            return false;
        }
        p.sound = true;
        return true;
    }

    public synchronized boolean stopSound() {
        for (Port p : ports.values()) {
            p.sound = false;
        }
        return true;
    }

    public synchronized boolean pause(int port, int pause) {
        Port p = ports.get(port);
        if (p == null || !p.playing) {
            return false;
        }
        p.paused = pause == 1;
        return true;
    }

    public synchronized boolean fast(int port) {
        Port p = ports.get(port);
        if (p == null || !p.playing) {
            return false;
        }
        p.speed++;
        return true;
    }

    public synchronized boolean slow(int port) {
        Port p = ports.get(port);
        if (p == null || !p.playing) {
            return false;
        }
        p.speed--;
        return true;
    }

    public synchronized boolean setVideoWindow(int port, int region, SurfaceHolder holder) {
        return ports.containsKey(port);
    }

    public synchronized boolean setDisplayCB(int port, PlayerCallBack.PlayerDisplayCB cb) {
        Port p = ports.get(port);
        if (p == null) {
            return false;
        }
        p.display = cb;
        return true;
    }

    /** A 16x16 grey JPEG whose shade follows the number of frames fed, once data has arrived. */
    public boolean getJPEG(int port, byte[] buf, int bufSize, MPInteger outSize) {
        int frames;
        synchronized (this) {
            Port p = ports.get(port);
            if (p == null || p.frames == 0) {
                return false;
            }
            frames = p.frames;
        }
        byte[] jpeg = jpeg(frames);
        if (jpeg.length > bufSize || jpeg.length > buf.length) {
            return false;
        }
        System.arraycopy(jpeg, 0, buf, 0, jpeg.length);
        outSize.value = jpeg.length;
        return true;
    }

    static byte[] jpeg(int frames) {
        int shade = frames * 16 % 256;
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff000000 | shade << 16 | shade << 8 | shade);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
