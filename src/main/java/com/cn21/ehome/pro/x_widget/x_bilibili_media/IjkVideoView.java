/*
 * Wraps one IjkMediaPlayer at a time. setVideoPath releases any old player, makes a new one whose
 * prepared, info, completion and error events all go to a PlayerHelper, and prepares it
 * asynchronously. The other methods forward to the player and do nothing, or return 0, when there
 * is none. While the view is attached, a self-reposting task reports the player's tcp speed once a
 * second. Detaching stops the task and releases the player, so a source must be set again after
 * reattaching.
 */
package com.cn21.ehome.pro.x_widget.x_bilibili_media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * ijk播放视图: plays one source at a time through an IjkMediaPlayer; while the view is on screen it reports the
 * player's tcp speed every second ("0 B/s" when nothing is read).
 */
public class IjkVideoView extends FrameLayout {
    private IjkMediaPlayer player;
    private PlayerHelper.OnNetSpeedListener netSpeedListener;
    /**
     * Runs on the UI thread through post and reschedules itself every 1000 ms until
     * onDetachedFromWindow removes it.
     */
    private final Runnable speedTick = new Runnable() {
        @Override
        public void run() {
            if (netSpeedListener != null) {
                netSpeedListener.onNetSpeed(formatSpeed(player == null ? 0 : player.getTcpSpeed()));
            }
            postDelayed(this, 1000);
        }
    };

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setOnNetSpeedListener(PlayerHelper.OnNetSpeedListener listener) {
        netSpeedListener = listener;
    }

    /** Opens the source; the helper hears the player's events and starts it once prepared. */
    void setVideoPath(String path, PlayerHelper helper) {
        // Releasing first keeps at most one player alive in this view.
        stopPlayback();
        player = new IjkMediaPlayer();
        player.setOnPreparedListener(helper);
        player.setOnInfoListener(helper);
        player.setOnCompletionListener(helper);
        player.setOnErrorListener(helper);
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened is reported through the same error path as a playback
            // error, with extra 0.
            helper.onError(player, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    void start() {
        if (player != null) {
            player.start();
        }
    }

    void pause() {
        if (player != null) {
            player.pause();
        }
    }

    void seekTo(int msec) {
        if (player != null) {
            player.seekTo(msec);
        }
    }

    int getCurrentPosition() {
        // Positions and durations come from the player in milliseconds and are narrowed to int.
        return player == null ? 0 : (int) player.getCurrentPosition();
    }

    int getDuration() {
        return player == null ? 0 : (int) player.getDuration();
    }

    void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public boolean canSeekForward() {
        return true;
    }

    /** The frame the view shows, or null before it has a size. */
    public Bitmap getShortcut() {
        // A zero-sized bitmap cannot be created, so a view that has not been laid out returns
        // null.
        if (getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Uses binary units: 1536 gives "1.5 KB/s", 3145728 gives "3.0 MB/s", and anything under 1024
     * stays in bytes with no decimals.
     */
    static String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond < 1024) {
            return bytesPerSecond + " B/s";
        } else if (bytesPerSecond < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB/s", bytesPerSecond / 1024f);
        }
        return String.format(Locale.US, "%.1f MB/s", bytesPerSecond / 1048576f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(speedTick);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(speedTick);
        stopPlayback();
        super.onDetachedFromWindow();
    }
}
