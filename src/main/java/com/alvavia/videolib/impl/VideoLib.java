/*
 * Pairs one DataStack with the decoder that DecoderFactory picks for the device type given at
 * construction, and exposes the pair as a DevicePlayer. start opens the data connection, then
 * starts the decoder on the surface; stop disconnects, then closes the decoder's stream. Pause,
 * resume and speed calls go straight to the decoder. startAudio opens a second connection for talk
 * audio and passes the fragment on only when the decoder is a DHDecoder. stopAudio disconnects
 * that connection and stops talk playback.
 */
package com.alvavia.videolib.impl;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.SurfaceView;

import com.cn21.ehome.pro.helper.VideoPlayerController;
import com.alvavia.videolib.DevicePlayer;
import com.alvavia.videolib.VideoConnector;

import org.MediaPlayer.PlayM4.Player;

public class VideoLib implements DevicePlayer {
    private VideoConnector dataStack = null;
    private AbstractDecoder decoder = null;
    private String deviceType = "";

    public VideoLib(String type) {
        dataStack = new DataStack();
        DecoderFactory df = new DecoderFactory();
        // An unsupported type throws here, so no VideoLib is built; the decoder is handed to
        // dataStack before any connect can deliver data to it.
        decoder = df.createDecoder(type);
        deviceType = type;
        dataStack.setDecoder(decoder);
    }

    @Override
    public void stop() {
        // Besides closing the native connection, disConnect lets the speed thread end after its
        // next two-second window with no data.
        dataStack.disConnect();

        decoder.closeStream();
    }

    public void pause() {
        decoder.pauseStream();
    }

    public void resume() {
       decoder.resumeStream();
    }

    public void slow() {
        decoder.slowStream();
    }

    public void fast() {
        decoder.fastStream();
    }

    public void normalSpeed() {
        decoder.normalSpeedStream();
    }

    @Override
    public void start(String url, SurfaceView sv, boolean play, VideoPlayerController.PlaybackListener speedListener) {
        // connect returns at once while the native connection starts in the background.
        dataStack.connect(url, speedListener);

        decoder.start(sv, play, speedListener);
    }

    @Override
    public Player getPlayer() {
        return decoder.getPlayer();
    }

    @Override
    public int getPlayPort() {
        return decoder.getmPort();
    }

    @Override
    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public Bitmap getPicture() {
        return decoder.getPicture();
    }

    public boolean playSound() {
        return decoder.playSound();
    }

    public boolean stopSound() {
        return decoder.stopSound();
    }

    public void startAudio(String url, Fragment fragment) {
        dataStack.audioconnect(url);
        if (decoder instanceof DHDecoder) {
            DHDecoder dhDecoder = (DHDecoder) decoder;
            dhDecoder.setPlayFragment(fragment);
        }
    }

    public void stopAudio() {
        dataStack.disConnectaudio();

        decoder.stopTalkPlay();
    }
}
