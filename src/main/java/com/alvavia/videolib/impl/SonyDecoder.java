/*
 * Decodes a stream through native code and draws the decoded frames onto a SurfaceView. start
 * keeps the surface's holder and size and opens the native decoder at a fixed 320x240. inputData
 * passes each buffer to the native InputData and then to the base class. OpenStreams receives this
 * instance, and DataCallBack takes one RGB_565 frame at a time. It copies the frame into mout,
 * which Imagbuf wraps, builds a bitmap, keeps a copy as VideoPic for getPicture and draws it
 * scaled to the surface while holding sh as a lock. Pause, resume and speed controls do nothing.
 */
package com.alvavia.videolib.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cn21.ehome.pro.helper.VideoPlayerController;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

import org.MediaPlayer.PlayM4.Player;

public class SonyDecoder extends AbstractDecoder {

    private File file = null;
    private Canvas canvas = null;
    private FileOutputStream fis;
    private ObjectOutputStream oos;
    private RectF rectf;
    private Bitmap VideoBit;

    private int pic_width;
    private int pic_height;

    static {
        System.loadLibrary("avutil-52");
        System.loadLibrary("swresample-0");
        System.loadLibrary("avcodec-55");
        System.loadLibrary("avformat-55");
        System.loadLibrary("swscale-2");
        System.loadLibrary("SonyDecoder");
    }

    boolean playSound = true;

    public native boolean OpenStreams(SonyDecoder sonydeo, int iWidth,
                                      int iHeight);

    public native void CloseStreams();

    public native boolean InputData(byte[] SonyBuf, int iBufSize);

    public SonyDecoder() {

    }

    /**
     * This overload opens nothing and returns false; start uses the two-int overload.
     */
    public boolean openStream(int port, byte[] pFileHeadBuf, int nSize,
                              int nBufPoolSize) {
        return false;
    }

    public boolean openStream(int port, int deviceType) {
        // The size is fixed at 320x240 whatever the arguments, and true is returned without
        // checking the result of OpenStreams.
        width = 320;
        height = 240;

        OpenStreams(this, width, height);

        return true;
    }

    @Override
    public void closeStream() {
        CloseStreams();

        // Clears the surface to black after closing, if it still hands out a canvas; sh must
        // already be set by start.
        Canvas canvas = sh.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.BLACK);
            sh.unlockCanvasAndPost(canvas);
        }
    }

    private SurfaceView customsv;
    private SurfaceHolder sh;
    Runnable mUpdateUI = new Runnable() {
        public void run() {
            VideoBit.copyPixelsFromBuffer(Imagbuf);

            Imagbuf.position(0);
            Canvas canvas = sh.lockCanvas();
            canvas.drawColor(Color.BLACK);
            RectF rectf = new RectF(0, 0, pic_width, pic_height);
            canvas.drawBitmap(VideoBit, null, rectf, null);
            sh.unlockCanvasAndPost(canvas);

        }
    };

    @Override
    public void start(SurfaceView sv, boolean play, VideoPlayerController.PlaybackListener speedListener) {
        customsv = sv;
        sh = sv.getHolder();
        // Read once here, so rectf scales every frame to the view's size at start and is not
        // refitted if the view later resizes; a view not yet laid out reports 0.
        pic_width = sv.getWidth();
        pic_height = sv.getHeight();
        rectf = new RectF(0, 0, pic_width, pic_height);

        openStream(0, 0);
        playSound = play;
    }

    @Override
    public Player getPlayer() {
        return null;
    }

    @Override
    public int getmPort() {
        return 0;
    }

    @Override
    public void pauseStream() {

    }

    @Override
    public void resumeStream() {

    }

    @Override
    public void slowStream() {

    }

    @Override
    public void fastStream() {

    }

    @Override
    public void normalSpeedStream() {

    }

    @Override
    protected boolean playSound() {
        return false;
    }

    @Override
    protected boolean stopSound() {
        return false;
    }

    private int width = 320;
    private int height = 240;

    /**
     * Sized for one RGB_565 frame at two bytes per pixel: 320 x 240 x 2 = 153600 bytes.
     */
    public byte[] mout = new byte[width * height * 2];
    public ByteBuffer Imagbuf = ByteBuffer.wrap(mout);
    private Handler mHandler = new Handler();
    private Bitmap VideoPic = Bitmap.createBitmap(width, height,
            Bitmap.Config.RGB_565);

    public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidht = ((float) w / width);
        float scaleHeight = ((float) h / height);
        matrix.postScale(scaleWidht, scaleHeight);
        Bitmap newbmp = Bitmap
                .createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return newbmp;
    }

    @Override
    public Bitmap getPicture() {
        // Holding sh, the lock DataCallBack holds while drawing and replacing VideoPic, keeps a
        // snapshot from being taken mid-frame; sh is null before start, and synchronizing on null
        // throws NullPointerException.
        synchronized (sh) {
            Bitmap bitmap = zoomBitmap(VideoPic, pic_width, pic_height);
            return bitmap;
        }
    }

    /**
     * Copies at most 320 x 240 x 3 = 230400 bytes at construction, so a 300000-byte input keeps
     * 230400 bytes and a negative length keeps none; run then hands the copy to the native
     * InputData.
     */
    class inputDataDeal extends Thread {
        private byte[] buff = new byte[320 * 240 * 3];
        private int len = 0;
        private SonyDecoder sonyDec;

        public inputDataDeal(byte[] pbuff, int len, SonyDecoder sonyDec) {
            int copyLen = Math.max(0, Math.min(len, Math.min(pbuff.length, buff.length)));
            System.arraycopy(pbuff, 0, buff, 0, copyLen);
            this.len = copyLen;
            this.sonyDec = sonyDec;
        }

        @Override
        public void run() {

            sonyDec.InputData(buff, len);
        }
    }

    public void DataCallBack(byte[] pbuf, int nSize) {
        // Frames larger than mout are rejected, so the copy below never overruns the shared
        // 153600-byte buffer.
        if (pbuf == null || nSize < 0 || nSize > pbuf.length || nSize > mout.length) {
            return;
        }
        try {

            VideoBit = Bitmap.createBitmap(width, height,
                    Bitmap.Config.RGB_565);

            System.arraycopy(pbuf, 0, mout, 0, nSize);
            synchronized (sh) {
                VideoBit.copyPixelsFromBuffer(Imagbuf);
                // VideoPic keeps a mutable copy because VideoBit is recycled before this block
                // ends.
                VideoPic = VideoBit.copy(Bitmap.Config.RGB_565, true);
                // copyPixelsFromBuffer advances the buffer position, so it is rewound for the next
                // frame.
                Imagbuf.position(0);
                // canvas is a field so the finally block can unlock and post it even when drawing
                // throws, then clear it for the next frame.
                canvas = sh.lockCanvas();
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(VideoBit, null, rectf, null);

                if (VideoBit.isRecycled() == false && VideoBit != null) {
                    VideoBit.recycle();
                    VideoBit = null;
                }

            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            if (canvas != null) {
                sh.unlockCanvasAndPost(canvas);
                canvas = null;
            }
        }
    }

    @Override
    public void inputData(byte[] buf, int readNmb, int type, VideoPlayerController.PlaybackListener speedListener) {
        // The native result is not used, and the buffer also goes to the base class inputData.
        if (InputData(buf, readNmb)) {
        }

        super.inputData(buf, readNmb, type, speedListener);
    }
}
