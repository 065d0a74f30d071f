/*
 * Stand-in for the camera vendor's PlaySDK player (not served by any registry). It decodes nothing: it takes the
 * stream of each port and counts it, and answers a picture as a small JPEG once data has arrived. Every int
 * method answers 1 for success and 0 for failure.
 */
package com.company.PlaySDK;

import android.graphics.Bitmap;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class IPlaySDK {
    /** What a port holds: its stream state and what it has been fed. */
    public static class Port {
        public boolean surface;
        public boolean open;
        public boolean playing;
        public boolean paused;
        public boolean sound;
        public int speed;
        public long bytes;
        public int frames;
    }

    private static final Map<Integer, Port> PORTS = new HashMap<>();
    private static int nextPort;

    /** The state of a port handed out by PLAYGetFreePort, or null once its stream is closed. */
    public static synchronized Port port(int port) {
        return PORTS.get(port);
    }

    public static synchronized int PLAYGetFreePort() {
        int port = nextPort++;
        PORTS.put(port, new Port());
        return port;
    }

    public static synchronized int InitSurface(int port, SurfaceView view) {
        Port p = PORTS.get(port);
        if (p == null || view == null) {
            return 0;
        }
        p.surface = true;
        return 1;
    }

    public static synchronized int PLAYSetStreamOpenMode(int port, int mode) {
        return PORTS.containsKey(port) ? 1 : 0;
    }

    public static synchronized int PLAYOpenStream(int port, byte[] head, int headSize, int pool) {
        Port p = PORTS.get(port);
        if (p == null || pool <= 0) {
            return 0;
        }
        p.open = true;
        return 1;
    }

    public static synchronized int PLAYPlay(int port, SurfaceView view) {
        Port p = PORTS.get(port);
        if (p == null || !p.open) {
            return 0;
        }
        p.playing = true;
        p.paused = false;
        p.speed = 0;
        return 1;
    }

    public static synchronized int PLAYInputData(int port, byte[] data, int len) {
        Port p = PORTS.get(port);
        if (p == null || !p.open || data == null || len < 0 || len > data.length) {
            return 0;
        }
        p.bytes += len;
        p.frames++;
        return 1;
    }

    public static synchronized int PLAYPlaySound(int port) {
        Port p = PORTS.get(port);
        if (p == null) {
            return 0;
        }
        p.sound = true;
        return 1;
    }

    public static synchronized int PLAYStopSound() {
        for (Port p : PORTS.values()) {
            p.sound = false;
        }
        return 1;
    }

    public static synchronized int PLAYCleanScreen(int port, float red, float green, float blue, float alpha, int region) {
        return PORTS.containsKey(port) ? 1 : 0;
    }

    public static synchronized int PLAYStop(int port) {
        Port p = PORTS.get(port);
        if (p == null) {
            return 0;
        }
        p.playing = false;
        return 1;
    }

    public static synchronized int PLAYCloseStream(int port) {
        return PORTS.remove(port) != null ? 1 : 0;
    }

    public static synchronized int PLAYReleasePort(int port) {
        PORTS.remove(port);
        return port >= 0 && port < nextPort ? 1 : 0;
    }

    public static synchronized int PLAYPause(int port, short pause) {
        Port p = PORTS.get(port);
        if (p == null || !p.playing) {
            return 0;
        }
        p.paused = pause == 1;
        return 1;
    }

    public static synchronized int PLAYSlow(int port) {
        Port p = PORTS.get(port);
        if (p == null || !p.playing) {
            return 0;
        }
        p.speed--;
        return 1;
    }

    public static synchronized int PLAYFast(int port) {
        Port p = PORTS.get(port);
        if (p == null || !p.playing) {
            return 0;
        }
        p.speed++;
        return 1;
    }

    public static synchronized int PLAYViewResolutionChanged(int port, int width, int height, int region) {
        return PORTS.containsKey(port) ? 1 : 0;
    }

    /** A 16x16 grey JPEG whose shade follows the number of frames fed, once data has arrived. */
    public static int PLAYGetPicJPEG(int port, byte[] buf, int bufSize, int picSize, int quality) {
        int frames;
        synchronized (IPlaySDK.class) {
            Port p = PORTS.get(port);
            if (p == null || p.frames == 0) {
                return 0;
            }
            frames = p.frames;
        }
        int shade = frames * 16 % 256;
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff000000 | shade << 16 | shade << 8 | shade);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        byte[] jpeg = out.toByteArray();
        if (jpeg.length > buf.length) {
            return 0;
        }
        System.arraycopy(jpeg, 0, buf, 0, jpeg.length);
        return 1;
    }
}
