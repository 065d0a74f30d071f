/*
 * Decodes a camera stream through the native IPlaySDK player bound to a SurfaceView, and plays
 * talk audio itself. The constructor takes a free port; start must run next, recording the
 * surface, its size and the sound flag, because the first video packet hands that surface to the
 * SDK. inputData sends type 1 packets to the SDK stream and converts type 2 packets with
 * G711.G711UTOPCM into an AudioPlay track. Pause, resume, speed and sound calls forward to the SDK
 * on the same port until closeStream releases it. DataCallBack instead draws RGB 565 frames copied
 * into mout straight onto the surface.
 */
package com.alvavia.videolib.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cn21.ehome.pro.helper.VideoPlayerController.PlaybackListener;
import com.cn21.ehome.pro.x_widget.x_custom.CustomSurfaceView;
import com.company.PlaySDK.IPlaySDK;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

import org.MediaPlayer.PlayM4.Player;

public class DHDecoder extends AbstractDecoder{
    private static final String TAG = "DHDecoder";
    private File file=null;
    private FileOutputStream fis;
    private ObjectOutputStream oos;
    /**
     * Surface size read in start; frames are scaled into a rectangle of this size.
     */
    private int pic_height;
    private int pic_width;
    /**
     * Mutable copy of the last frame DataCallBack drew.
     */
    private Bitmap VideoPic;
    private SurfaceView surfaceView;
    private Canvas canvas = null;
    private int port = 0;
    /**
     * Holder of the surface given to start; DataCallBack locks on it while drawing.
     */
    private SurfaceHolder sh;
    private CustomSurfaceView customsv;

    private String rtspUrl;
    /**
     * Longest talk packet seen so far; outbuf is reallocated at four times it whenever a longer
     * packet arrives.
     */
    private int maxTalkLength = 0;
    /**
     * Passed to each new AudioPlay.
     */
    private Fragment playFragment;

    public String getRtspUrl() {
        return rtspUrl;
    }

    public void setRtspUrl(String rtspUrl) {
        this.rtspUrl = rtspUrl;
    }
    
    void setPlayFragment(Fragment fg){
        playFragment = fg;
    }

    static {
        // System.loadLibrary throws UnsatisfiedLinkError if a library is missing, which fails
        // class initialization.
        System.loadLibrary("avutil-52");
        System.loadLibrary("swresample-0");
        System.loadLibrary("avcodec-55");
        System.loadLibrary("avformat-55");
        System.loadLibrary("swscale-2");
    }

    public DHDecoder() {

        this.maxTalkLength = 0;
        talkFlag = false;
        isVideoCoverRemove = false;
        // The port comes from the SDK at construction; closeStream releases it and sets it to -1.
        port = IPlaySDK.PLAYGetFreePort();
    }

    /**
     * Always true; this decoder opens its stream inside inputData instead.
     */
    public boolean openStream(int port,int deviceType) {
        return true;
    }

    /**
     * Always false, so callers of this overload see failure.
     */
    public boolean openStream(int nPort, byte[] pFileHeadBuf, int nSize, int nBufPoolSize) {
        return false;
    }

    private RectF rectf;
    private Bitmap VideoBit;
    /**
     * Static, so shared by all instances; start resets it to 1.
     */
    static int iflag = 1;

    @Override
    public void start(SurfaceView SurfaceView, boolean isPlaySound,PlaybackListener speedListener) {
        // Width and height are read now, so a surface not yet laid out gives 0 and a zero-sized
        // draw rectangle.
        sh = SurfaceView.getHolder();
        pic_width = SurfaceView.getWidth();
        pic_height = SurfaceView.getHeight();
        rectf = new RectF(0, 0, pic_width, pic_height);
        iflag = 1;
        this.surfaceView=SurfaceView;
        if(SurfaceView instanceof CustomSurfaceView){
        	CustomSurfaceView customsv=(CustomSurfaceView)SurfaceView;
        	customsv.setPort(port);
        	customsv.setPlayingDeviceType(102);
        }
        this.playSound = isPlaySound;
    }


    /**
     * Stops sound, then clears the screen to black, stops and closes the stream and releases the
     * port. mout is dropped, but Imagbuf still wraps the old array.
     */
    public void closeStream() {
        IPlaySDK.PLAYStopSound();
        IPlaySDK.PLAYCleanScreen(port, 0f, 0f, 0f, 1f,
        		0);
        IPlaySDK.PLAYStop(port);
        IPlaySDK.PLAYCloseStream(port);
        IPlaySDK.PLAYReleasePort(port);
        mout = null;
        port = -1;
    }
    
    /**
     * Set by start; when true, the video setup path also turns on SDK sound for the port.
     */
    boolean playSound = true;
    private int width = 1280;
    private int height = 760;
    /**
     * Fixed frame of 1280 × 760 RGB 565 pixels at 2 bytes each, so mout holds 1,945,600 bytes,
     * exactly one bitmap's worth.
     */
    public byte[] mout = new byte[width * height * 2];
    /**
     * Talk track, created on the first talk packet and dropped by stopTalkPlay.
     */
    public AudioPlay audioPlay = null;
    /**
     * Dump streams opened by initFile and closed by closeFile.
     */
    private FileOutputStream fos=null;
    private FileOutputStream fos1=null;
    /**
     * A released AudioTrack cannot restart, so the track is dropped and talkFlag and outbuf
     * cleared; the next talk packet then builds a new track and buffer.
     */
    public void stopTalkPlay() {
    		if(audioPlay!=null) {
        		audioPlay.stop();
        		audioPlay = null;
        	}
        	talkFlag = false;
        	outbuf = null;
    }
    /**
     * Scales by separate x and y factors into a new bitmap, e.g. 640 × 360 to 1280 × 720 uses 2.0
     * on both axes.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidht = ((float) w / width);
        float scaleHeight = ((float) h / height);
        matrix.postScale(scaleWidht, scaleHeight);
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return newbmp;
    }
    
    public Bitmap getPicture(){
    	// Locks on surfaceView, so calling this before start throws NullPointerException; it
    	// returns a new 1280 × 760 ARGB_8888 bitmap and draws nothing into it.
    	synchronized(surfaceView){
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            return b;
        }
    }
    
    /**
     * Writes the bitmap as PNG to /sdcard/<bitName>.png; PNG is lossless, so the quality of 100 is
     * ignored. If the file cannot be opened, the error is printed and nothing is written.
     */
    public void saveMyBitmap(String bitName, Bitmap mBitmap) {
        File f = new File("/sdcard/" + bitName + ".png");
        try {
            f.createNewFile();
        } catch (IOException e) {
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
        	ThrowableExtension.printStackTrace(e);
        	return;
        }
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
        		fOut.flush();
        	} catch (IOException e) {
        		ThrowableExtension.printStackTrace(e);
        	}

        try {
            fOut.close();
        } catch (IOException e) {
        	ThrowableExtension.printStackTrace(e);
        }
    }

    public void DataCallBack(byte[] databuf, int frameSize) {
    	try{
         VideoBit = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
          // mout is the array Imagbuf wraps, so the bitmap reads these bytes through Imagbuf. A
          // frameSize above 1,945,600, or a null mout after closeStream, makes arraycopy throw and
          // the frame is skipped.
          System.arraycopy(databuf, 0,mout, 0,frameSize );

          synchronized (sh) {
        	  VideoBit.copyPixelsFromBuffer(Imagbuf);
        	  // Keeps a mutable copy because VideoBit is recycled right after drawing.
        	  VideoPic=VideoBit.copy(Bitmap.Config.RGB_565, true);
              // copyPixelsFromBuffer moves the position past all 1,945,600 bytes; without
              // rewinding, the next frame's copy would find no bytes left and throw.
              Imagbuf.position(0);
              // lockCanvas returns null if the surface is not ready; the resulting exception is
              // caught, and finally only unlocks a non-null canvas.
              canvas=sh.lockCanvas();
              canvas.drawColor(Color.BLACK);
              // A null source rectangle takes the whole 1280 × 760 frame and scales it into the
              // surface-sized rectf.
              canvas.drawBitmap(VideoBit, null, rectf, null);
              if(!VideoBit.isRecycled() && VideoBit != null) {
            	  	VideoBit.recycle();
            	  	VideoBit = null;
              }
          }     
    	}catch(Exception e){
    		ThrowableExtension.printStackTrace(e);
    	}finally{
    		// Unlocking in finally posts the canvas even when drawing failed; clearing the field
    		// keeps a later failure before lockCanvas from unlocking twice.
    		if(canvas!=null){
    			sh.unlockCanvasAndPost(canvas);
    			canvas=null;
    		}
    	}
    }

    public ByteBuffer Imagbuf = ByteBuffer.wrap(mout);

    // 将缓冲区中的帧绘制到整个SurfaceView上
    Runnable mUpdateUI = new Runnable() {
        // Reuses VideoBit rather than creating it, so it needs VideoBit to hold a live bitmap of
        // the buffer's size when it runs.
        @Override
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
    public Player getPlayer(){
        // No PlayM4 Player backs this decoder, so callers get null.
        return null;
    }

    public int getmPort() {
        return port;
    }

    @Override
    protected boolean playSound() {
        // Only a return of 1 counts as success.
        return IPlaySDK.PLAYPlaySound(port) == 1;
    }
    @Override
    protected boolean stopSound() {
        return IPlaySDK.PLAYStopSound() == 1;
    }

    @Override
    public void pauseStream() {
        // A pause flag of 1 pauses the port; resumeStream passes 0 to resume.
        IPlaySDK.PLAYPause(port, (short)1);
    }

    @Override
    public void resumeStream() {
        IPlaySDK.PLAYPause(port, (short)0);
    }

    @Override
    public void slowStream() {
        IPlaySDK.PLAYSlow(port);
    }

    @Override
    public void fastStream() {
        IPlaySDK.PLAYFast(port);
    }

    @Override
    public void normalSpeedStream() {
        // Returns to normal speed by calling PLAYPlay again on the same port and surface.
        IPlaySDK.PLAYPlay(port, surfaceView);
    }

    /**
     * playStarted becomes true once PLAYPlay succeeds; talkFlag marks a playing talk track;
     * isVideoCoverRemove records the single onSoundChanged(true) call.
     */
    private boolean playStarted = false;
    private boolean talkFlag = false;
    private boolean isVideoCoverRemove = false;
    public void inputData(byte[] data, int length, int type,final PlaybackListener speedListener) {
    	 if(type==1) {
             // While playStarted is false, each video packet repeats the whole setup and its data
             // is not fed to the decoder; once PLAYPlay succeeds, later packets go to
             // PLAYInputData.
             if (!playStarted) {
                 if(IPlaySDK.InitSurface(port, surfaceView)==0)
        	     {
        	    	 Log.e(TAG, "InitSurface failed");
        	     }
                 else{
                     Log.e(TAG, "InitSurface success");
                 }
                 IPlaySDK.PLAYSetStreamOpenMode(port, 1);
                 // Opens with no header and a 5,242,880-byte buffer; a failure is only logged, and
                 // play is still attempted.
                 if (IPlaySDK.PLAYOpenStream(port, null, 0, 1024*1024*5) == 0) {
                     Log.e(TAG, "PLAYOpenStream failed");
                 }
                 if (IPlaySDK.PLAYPlay(port, surfaceView) == 0) {
                     Log.e(TAG, "---Dahua PLAYPlay failed---");
                 } else {
                     playStarted = true;
                 }
                 // Sound is turned on during setup, so it is turned on again on each retry while
                 // play has not started.
                 if (playSound) {
                     IPlaySDK.PLAYPlaySound(port);// 和视频图片同时播放
                 }
             } else {
                     // The listener is called once, on the first packet fed after setup;
                     // closeStream does not reset the flag.
                     if(!isVideoCoverRemove){
                         speedListener.onSoundChanged(true);
                         isVideoCoverRemove = true;
                     }
                     IPlaySDK.PLAYInputData(port, data, length);

             }
         }
         //InputTalkData
         else if(type==2){
             // Sized at four times the packet: a first 160-byte packet gives 640 bytes, a later
             // 120-byte one keeps that buffer, and a 200-byte one grows it to 800.
             if (outbuf == null) {
                 outbuf = new byte[length * 4];
             }
             if (length > maxTalkLength) {
                 maxTalkLength = length;
                 outbuf = new byte[maxTalkLength * 4];
             }
             // The first talk packet after construction or stopTalkPlay starts a track;
             // AudioPlay's constructor can throw IllegalStateException, and that is not caught
             // here.
             if (!talkFlag) {
                 if (audioPlay == null) {
                     audioPlay = new AudioPlay(playFragment);
                 }
                 audioPlay.play();
                
                 talkFlag = true;
             }
             // Only the outlen bytes the converter returns are written to the track.
             int outlen = G711.G711UTOPCM(data, length, outbuf);
             try {
                 if (audioPlay != null)
                     audioPlay.inputdata(outbuf, outlen);
             } catch (Exception e) {
                 ThrowableExtension.printStackTrace(e);
             }
             Log.i(TAG, "play Sound!");
         }
    }


   class inputDataDeal extends Thread{
       /**
        * Holds up to 3,145,728 bytes; a larger len makes the constructor's arraycopy throw
        * IndexOutOfBoundsException.
        */
       private byte[] buff = new byte[3*1024*1024];
       private int len = 0;
       private DHDecoder dhDecoder;

       public inputDataDeal(byte[] pbuff,int len,final DHDecoder dhDec){
           System.arraycopy(pbuff, 0, this.buff, 0, len);
           this.len = len;
           this.dhDecoder=dhDec;
       }

       @Override
       public void run() {
       }
   }
   
   /**
    * Creates two fresh dump files, pcmFromDevice and g711uFromDevice, at the external storage
    * root, deleting old ones first; if the first cannot be opened, the second is not tried.
    */
   void initFile()
   {
       String AudioName = "pcmFromDevice";
       String g711AudioName = "g711uFromDevice";
       try {
           File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + AudioName);
           if (file.exists()) file.delete();
           fos = new FileOutputStream(file);

           File file1 = new File(Environment.getExternalStorageDirectory().getPath() + "/" + g711AudioName);
           if (file1.exists()) file1.delete();
           fos1 = new FileOutputStream(file1);
       } catch (Exception e) {
          ThrowableExtension.printStackTrace(e);
       }
   }
   /**
    * Writes the first dataLength bytes; a null stream throws NullPointerException, which is not
    * caught here.
    */
   void writeDateTOFile(FileOutputStream fos,byte[] buf,int dataLength)
   {
       try {
           fos.write(buf, 0, dataLength);
       } catch (IOException e) {
           ThrowableExtension.printStackTrace(e);
       }
   }

   void closeFile()
   {
// 关闭文件
       if (fos != null)
           try {
               fos.flush();
               fos.close();
           } catch (Exception e) {
        	   ThrowableExtension.printStackTrace(e);
           }
       // Each stream is flushed and closed in its own try, so an error on the first still lets the
       // second close.
       if (fos1 != null)
           try {
               fos1.flush();
               fos1.close();
           } catch (Exception e) {
        	   ThrowableExtension.printStackTrace(e);
           }
   }
}
