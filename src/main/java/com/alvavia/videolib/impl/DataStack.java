/*
 * Receives stream data from native RTSP connections and hands it to a decoder, which must be set
 * through setDecoder before any data arrives because the shared callback calls it without a null
 * check. connect starts a background native connection for video with user data 1, and
 * audioconnect starts one for talk audio with user data 2; both feed the same callback. The
 * callback adds each frame's size to a shared byte counter. A speed thread started by connect
 * reads and resets that counter every two seconds and reports a rate to the listener. disConnect
 * clears isPlaying so that thread can stop.
 */
package com.alvavia.videolib.impl;

import com.cn21.ehome.pro.helper.VideoPlayerController;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alvavia.videolib.VideoConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/****************
 *
 *
 *接口 调用解码部分
 *
 *******************/

public class DataStack implements VideoConnector {

    AbstractDecoder decoder = null;
    String url = null;
    File file = null;
    FileOutputStream fos = null;
    RtspPlay videoPlay = null;
    RtspPlay audioPlay = null;
    private VideoPlayerController.PlaybackListener mSpeedListener;
    /**
     * Read by the speed thread on another thread; true from connect until disConnect.
     */
    private boolean isPlaying;
    // Counts each connect, so a speed thread left from an earlier session ends.
    private volatile int session = 0;
    /**
     * Callback threads add frame sizes here, and the speed thread reads and zeroes it in one
     * getAndSet, so no bytes are lost between the read and the reset.
     */
    private final AtomicInteger dataLengthInTwoSecond = new AtomicInteger();
    private PlayCallBack.DataCallBack mDataCallBack = new dataCallBack();

    private void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setDecoder(AbstractDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public int connect(String url, VideoPlayerController.PlaybackListener speedListener) {
        mSpeedListener = speedListener;
        isPlaying = true;
        dataLengthInTwoSecond.set(0);
        // Incremented before the runnable is built, because the runnable captures session in its
        // field initializer.
        session++;
        new Thread(new CountSpeedRunnable()).start();
        System.out.println("DataStack-->connect11111");
        setUrl(url);
        videoPlay = new RtspPlay();
        // The native connect runs on its own thread, so connect returns 1 without waiting for or
        // checking its result; videoPlay is kept only for disConnect.
        new Thread(() -> RtspPlay.NDKconnect(mDataCallBack, url, 1)).start();
        System.out.println("ConThread-->connect222222");
        return 1;
    }

    private class dataCallBack implements PlayCallBack.DataCallBack {

        @Override
    public void onInputData(byte[] databuf, int frameSize, int iUserData) {
        // Invalid frames are dropped before counting, so they never add to the reported speed.
        if (databuf == null || frameSize < 0 || frameSize > databuf.length) {
            return;
        }
        dataLengthInTwoSecond.addAndGet(frameSize);
        //以 0x25 0x5e 0x26 0x2a 开头的数据带12字节头，去掉后再交给解码器
        if (frameSize >= 4 && databuf[0] == 0x25 && databuf[1] == 0x5e && databuf[2] == 0x26 && databuf[3] == 0x2a) {
            if (frameSize < 12) {
                return;
            }
            // The copy runs to the end of the array, but the decoder is told frameSize - 12 valid
            // bytes: a 1000-byte array with frameSize 500 gives a 988-byte copy with 488 valid
            // bytes.
            byte validData[] = Arrays.copyOfRange(databuf, 12, databuf.length);
            decoder.inputData(validData, frameSize - 12, iUserData, mSpeedListener);
        } else {
            decoder.inputData(databuf, frameSize, iUserData, mSpeedListener);
        }
    }

    }
    class CountSpeedRunnable implements Runnable {
        private final int mySession = session;

        @Override
        public void run() {
            // Only exits once playback has stopped and a two-second window saw no data, or once a
            // later connect has started its own thread.
            while (true) {
                try {
                    Thread.sleep(2000);
                    if (mySession != session) return;
                    // The rate is in bytes per millisecond: 400000 bytes in one window report 200.
                    float speed = dataLengthInTwoSecond.getAndSet(0) / 2000f;
                    mSpeedListener.onSpeedChanged(speed);
                    if (!isPlaying && speed == 0) return;
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    @Override
    public int disConnect() {
        if (videoPlay != null) {
            // ndkdisconnect calls the static native disconnect; nulling videoPlay makes a repeat
            // call do nothing.
            videoPlay.ndkdisconnect();
            videoPlay = null;
        }

        isPlaying = false;
        System.out.println("ConThread-->disconnect()");

        return 0;

    }

    public void init(int version) {

    }

    @Override
    public int audioconnect(String rtspUrl) {

        System.out.println("audioDataStack-->connect11111");
        audioPlay = new RtspPlay();
        // Talk audio comes from its own url and reaches the decoder as type 2.
        new Thread(() -> RtspPlay.NDKconnect(mDataCallBack, rtspUrl, 2)).start();
        System.out.println("audioConThread-->connect222222");

        return 1;
    }

    @Override
    public int disConnectaudio() {
        if (audioPlay != null) {
            audioPlay.ndkdisconnect();
            audioPlay = null;
        }

        System.out.println("ConThread-->disconnect()");

        return 0;

    }

}
