/*
 * Stand-in for the ijkplayer engine (not served by a registry; no decoding here). It really opens the source it
 * is given: http(s) through HttpURLConnection, rtmp (or any host:port URL) through a TCP socket, and reads its
 * bytes on a thread. The first bytes make it prepared; started after that, it reports the first frame (info 3). The
 * position runs on the uptime clock while playing; a file's duration is its length at BYTES_PER_SECOND (a live
 * source has none); the end of a file is reported once the position reaches the duration; the tcp speed is the
 * bytes read per second. Events come on the looper of the thread that built the player, as ijk's do.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;

public class IjkMediaPlayer implements IMediaPlayer {
    /** The rate at which the stand-in plays a file through, since it reads no container. */
    public static final int BYTES_PER_SECOND = 1024;

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private String path;
    private volatile boolean released;
    private volatile Socket socket;
    private volatile InputStream input;
    private boolean prepared;
    private boolean playing;
    private boolean ended;
    private boolean completed;
    private long duration;
    private long position;
    private long playingSince;
    private volatile long bytesRead;
    private long speedBytes;
    private long speedAt = SystemClock.uptimeMillis();
    private OnPreparedListener onPrepared;
    private OnInfoListener onInfo;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;

    @Override
    public void setDataSource(String path) throws IOException {
        // A path without a scheme is refused here, while ijkplayer also opens plain local file
        // paths.
        if (path == null || !path.contains("://")) {
            throw new IOException("unsupported source: " + path);
        }
        this.path = path;
    }

    @Override
    public void prepareAsync() {
        new Thread(this::read, "ijk-standin-reader").start();
    }

    private void read() {
        try {
            long length = -1;
            if (path.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                length = connection.getContentLengthLong();
                input = connection.getInputStream();
            } else {
                URI uri = URI.create(path);
                socket = new Socket(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 1935);
                input = socket.getInputStream();
            }
            byte[] buffer = new byte[8192];
            int n = input.read(buffer);
            if (n < 0) {
                throw new IOException("empty source");
            }
            bytesRead += n;
            long fileDuration = length > 0 ? length * 1000 / BYTES_PER_SECOND : 0;
            handler.post(() -> onPrepared(fileDuration));
            while (!released && (n = input.read(buffer)) >= 0) {
                bytesRead += n;
            }
            handler.post(() -> {
                ended = true;
                checkEnd();
            });
        } catch (IOException e) {
            if (!released) {
                handler.post(() -> {
                    if (!released && onError != null) {
                        onError.onError(this, MEDIA_ERROR_UNKNOWN, -1004);
                    }
                });
            }
        }
    }

    private void onPrepared(long fileDuration) {
        if (released) {
            return;
        }
        prepared = true;
        duration = fileDuration;
        if (onPrepared != null) {
            onPrepared.onPrepared(this);
        }
    }

    /** Reports the end once the whole file was read and played through. */
    private void checkEnd() {
        if (released || completed || !ended || duration <= 0) {
            return;
        }
        if (getCurrentPosition() >= duration) {
            completed = true;
            playing = false;
            if (onCompletion != null) {
                onCompletion.onCompletion(this);
            }
        } else if (playing) {
            handler.postDelayed(this::checkEnd, Math.min(500, duration - getCurrentPosition()));
        }
    }

    @Override
    public void start() {
        if (!prepared || playing || released) {
            return;
        }
        boolean first = playingSince == 0;
        playing = true;
        playingSince = SystemClock.uptimeMillis();
        if (first && onInfo != null) {
            onInfo.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
        checkEnd();
    }

    @Override
    public void pause() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
        }
    }

    @Override
    public void seekTo(long msec) {
        position = Math.max(0, duration > 0 ? Math.min(msec, duration) : msec);
        if (playing) {
            playingSince = SystemClock.uptimeMillis();
        }
    }

    @Override
    public long getCurrentPosition() {
        long now = playing ? position + SystemClock.uptimeMillis() - playingSince : position;
        return duration > 0 ? Math.min(now, duration) : now;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    /** Bytes per second read from the source since the previous call. */
    public long getTcpSpeed() {
        long now = SystemClock.uptimeMillis();
        long bytes = bytesRead;
        long speed = now > speedAt ? (bytes - speedBytes) * 1000 / (now - speedAt) : 0;
        speedBytes = bytes;
        speedAt = now;
        return speed;
    }

    @Override
    public void release() {
        released = true;
        playing = false;
        handler.removeCallbacksAndMessages(null);
        try {
            if (socket != null) {
                socket.close();
            } else if (input != null) {
                input.close();
            }
        } catch (IOException ignored) {
            // the reader ends either way
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }
}
