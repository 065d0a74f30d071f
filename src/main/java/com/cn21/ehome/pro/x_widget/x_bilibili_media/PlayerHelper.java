/*
 * Binds to one IjkVideoView found by id and listens to every player that view creates, turning
 * player events into PlayerListener calls. play reports onLoading, preparation starts playback,
 * the first rendered frame reports onPlay, and the end or an error reports onComplete or onError.
 * Activity lifecycle calls map to pause, start and release. In live mode seeking is ignored and
 * the duration reads 0.
 */
package com.cn21.ehome.pro.x_widget.x_bilibili_media;

import android.app.Activity;
import android.graphics.Bitmap;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * ijk播放器管理: drives the IjkVideoView of a screen and reports its states on the UI thread.
 */
public class PlayerHelper implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener {
    private final IjkVideoView videoView;
    private int scaleType;
    private boolean live;
    private PlayerListener playerStateListener;
    private OnErrorListener onErrorListener;

    public PlayerHelper(Activity activity, int ijkVideoViewId) {
        // The id must name an IjkVideoView in the activity's current layout, so build this after
        // setContentView; any other view type fails the cast.
        videoView = (IjkVideoView) activity.findViewById(ijkVideoViewId);
    }

    public IjkVideoView getVideoView() {
        return videoView;
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    /** A live stream has no duration to seek in. */
    public void setLive(boolean live) {
        this.live = live;
    }

    public void setOnNetSpeedListener(OnNetSpeedListener listener) {
        videoView.setOnNetSpeedListener(listener);
    }

    public void setPlayerStateListener(PlayerListener listener) {
        playerStateListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void play(String url) {
        if (playerStateListener != null) {
            playerStateListener.onLoading();
        }
        // onLoading comes before the source opens, so a failing open still follows it with
        // onError.
        videoView.setVideoPath(url, this);
    }

    public void stop() {
        videoView.stopPlayback();
    }

    public void seekTo(int msec) {
        if (!live) {
            videoView.seekTo(msec);
        }
    }

    public int getCurrentPosition() {
        // Unlike the duration, the position is read even for live streams.
        return videoView.getCurrentPosition();
    }

    public int getDuration() {
        return live ? 0 : videoView.getDuration();
    }

    public Bitmap getCurrentFrame() {
        return videoView.getShortcut();
    }

    public void onPause() {
        videoView.pause();
    }

    public void onResume() {
        videoView.start();
    }

    public void onDestroy() {
        videoView.stopPlayback();
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        mp.start();
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        // Only the video-rendering-start info matters; buffering and other infos are absorbed by
        // returning true.
        if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && playerStateListener != null) {
            playerStateListener.onPlay();
        }
        return true;
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        if (playerStateListener != null) {
            playerStateListener.onComplete();
        }
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        // The raw codes go to OnErrorListener before the plain onError notice; returning true
        // marks the error as handled.
        if (onErrorListener != null) {
            onErrorListener.onError(what, extra);
        }
        if (playerStateListener != null) {
            playerStateListener.onError();
        }
        return true;
    }

    public interface PlayerListener {
        void onComplete();

        void onError();

        void onLoading();

        void onPlay();
    }

    public interface OnNetSpeedListener {
        void onNetSpeed(String speed);
    }

    public interface OnErrorListener {
        void onError(int what, int extra);
    }
}
