/*
 * Wraps one device player at a time. startPlay creates a VideoLib for the device type and starts
 * streaming into a surface, and stopPlay stops it and drops the reference. takeSnapshot grabs the
 * current frame as a bitmap, using a capture path chosen by the device type string, and writes it
 * as a JPEG under the tykjPic directory. takeSnapshot depends on the player set by startPlay and
 * returns null after stopPlay, and it returns the bitmap even when saving fails.
 */
package com.cn21.ehome.pro.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceView;

import com.cn21.ehome.pro.x_activity.VideoPlayActivity;
import com.cn21.ehome.pro.x_base.BaseActivity;
import com.cn21.ehome.pro.x_utils.StorageDirectory;
import com.company.PlaySDK.IPlaySDK;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alvavia.videolib.DevicePlayer;
import com.alvavia.videolib.impl.VideoLib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;

/**
 * 播放视频，控制器，所有的视频播放都该走这个
 * <p>
 * 对它的调用：
 * #startPlay, 开始播放
 * #stopPlay, 停止播放
 * #takeSnapshot,截屏
 */
public class VideoPlayerController implements PlayerCallBack.PlayerDisplayCB{
    private DevicePlayer videoLib;
    private int playPort;


    /**
     * 保存抓拍到的图片
     *
     * @param bitmap 要保存的图片
     * @return 是否保存成功
     */
    private boolean saveSnapshot(Bitmap bitmap, int index, String itemIDAndChannel, boolean savePreviewPic) {
        // A null bitmap is rejected before any file work.
        if (bitmap == null) {
            return false;
        }

        try {
            System.out.println("-------" + ">" + bitmap.getHeight());
            String SDCardState = Environment.getExternalStorageState();
            // Nothing is written unless external storage is mounted; in that case the method falls
            // through and returns false.
            if (SDCardState.equals(Environment.MEDIA_MOUNTED)) {
                Calendar c = Calendar.getInstance();
                // The name is a 14-digit timestamp (year, month, day, hour, minute, second), with
                // one added to the month because Calendar months start at zero. Two snapshots in
                // the same second with the same index get the same name, and the earlier file is
                // overwritten.
                String fileName = String.format("%04d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1
                        , c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY)
                        , c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
                fileName = fileName + "_view" + index;
                Log.d("TCP", "fileName is: " + fileName);

                File tmpFile;

                StorageDirectory sg = new StorageDirectory();
                String dirString = "tykjPic";
                System.out.println("dirString-->" + dirString);
                if (!sg.fileExists(dirString)) {
                    sg.createDirectory(dirString);
                }

                // There are three layouts: root/tykjPic/id/previewPic/name.jpg for previews,
                // root/tykjPic/id/name.jpg for other snapshots with an id, and
                // root/tykjPic/name.jpg when the id is null.
                if (itemIDAndChannel != null) {    //以itemIDAndChannel为目录名 ,如果存在  则在该目录下放图片，不存在则创建目录
                    System.out.println("ItemIDAndChannel --> " + itemIDAndChannel);
                    String confString = sg.getRootPath() + dirString + File.separator + itemIDAndChannel;

                    File dir = new File(confString);
                    if (!dir.exists()) {
                        dir = new File(confString + File.separator);
                        dir.mkdirs();
                    }

                    if (savePreviewPic) {
                        String previewPicDirString = "previewPic";
                        //检查是否存在 文件夹 previewPic
                        dir = new File(confString + File.separator + previewPicDirString);
                        if (!dir.exists()) {    //不存在，则创建文件夹
                            dir = new File(confString + File.separator + previewPicDirString + File.separator);
                            dir.mkdirs();
                        } else {                //存在，  检查是否有文件 有，则清空
                            // Emptying the folder first means previewPic only ever holds the
                            // latest preview image.
                            dir = new File(confString + File.separator + previewPicDirString + File.separator);
                            File[] files = dir.listFiles();
                            if (files.length > 0) {
                                for (File file : files) {
                                    file.delete();
                                }
                            }
                        }
                        tmpFile = new File(confString + File.separator + previewPicDirString + File.separator + fileName + ".jpg");

                    } else {
                        tmpFile = new File(sg.getRootPath() + dirString + File.separator + itemIDAndChannel + File.separator + fileName + ".jpg");
                    }

                } else {
                    tmpFile = new File(sg.getRootPath() + dirString + File.separator + fileName + ".jpg");
                }


                // An existing file is written over in place; only a failed create for a new file
                // makes the method return false.
                if (!tmpFile.exists()) {
                    try {
                        if (!tmpFile.createNewFile()) {
                            return false;
                        }
                    } catch (IOException e) {
                        ThrowableExtension.printStackTrace(e);
                        return false;
                    }
                }

                // The stream is closed even if writing throws; the outer catch then logs and
                // returns false.
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
                try {
                    // Quality 100 is the highest JPEG setting.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }

                return true;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return false;
    }


    public void startPlay(String rtsp,String deviceType,SurfaceView surfaceView,boolean isCanSpeek,PlaybackListener playbackListener){
        // The device type decides which capture path captureBitmap takes later.
        videoLib = new VideoLib(deviceType);

        try {
            // Start errors are only printed, so videoLib stays set and takeSnapshot will still try
            // to capture from it.
            videoLib.start(rtsp,surfaceView,isCanSpeek,playbackListener);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            System.out.println("-----------videoLib.start ERROR--------------");
        }
    }
    public void stopPlay(){
        if (videoLib != null) {
            videoLib.stop();
            // Clearing the reference makes the next takeSnapshot report that no video is playing.
            videoLib = null;
        }
    }

    
        
    /**
     * 视频抓拍操作，可能返回 null
     */
    private Bitmap captureBitmap(BaseActivity activity) {
        try {
            Bitmap bitmap = null;
            // Types "1" to "3" use the PlayM4 player's JPEG grab, "4" asks the library for a
            // bitmap, and "5" uses IPlaySDK. Any other type leaves the bitmap null. Any exception,
            // including a null device type, is printed and gives null.
            if (
                    (videoLib.getDeviceType()).equals("1") ||
                            (videoLib.getDeviceType()).equals("2") ||
                            (videoLib.getDeviceType()).equals("3")
            ) {

                playPort = videoLib.getPlayPort();
                // Registers this object as the display callback, whose onDisplay ignores the
                // frames.
                videoLib.getPlayer().setDisplayCB(playPort, this);
                // The buffer is a fixed 128 × 24300 = 3,110,400 bytes.
                byte[] buf = new byte[128 * 24300];
                Player.MPInteger size = new Player.MPInteger();
                videoLib.getPlayer().getJPEG(playPort, buf, buf.length, size);
                // The size that getJPEG reports is not used, and the decoder is given the whole
                // buffer.
                bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
            } else if ((videoLib.getDeviceType()).equals("4")) {
                bitmap = videoLib.getPicture();
            } else if ((videoLib.getDeviceType()).equals("5")) {
                playPort = videoLib.getPlayPort();
                int videoWidth = 0;
                int videoHeigt = 0;
                // The width and height come only from a VideoPlayActivity. For any other activity
                // they stay 0, the buffer is empty and decoding gives null.
                if (activity instanceof VideoPlayActivity) {
                    videoWidth = ((VideoPlayActivity) activity).surfaceView.getWidth();
                    videoHeigt = ((VideoPlayActivity) activity).surfaceView.getHeight();
                }
                // 缓冲区大小按播放窗口宽高计算
                byte[] array = new byte[videoWidth * videoHeigt * 3 / 2];
                // The declared size is the array's own, so the JPEG is never written past its end.
                IPlaySDK.PLAYGetPicJPEG(playPort, array, array.length, videoWidth * videoHeigt * 3 / 2, 100);
                bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
            }
            return bitmap;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    public Bitmap takeSnapshot(BaseActivity activity,String itemIdAndChannel,boolean isPreview ){
        Bitmap bitmap;

        if (videoLib == null) {
            if (!isPreview) {
                // Preview snapshots fail silently, while user snapshots show a toast.
                activity.showToast("当前没有正在播放的视频，请重新播放视频或选择设备!");
            }
            return null;
        }
        bitmap = captureBitmap(activity);
        if (bitmap != null){
            // The index is always 1, so every file name ends in "_view1", and the save result does
            // not change the return value.
            saveSnapshot(bitmap,1,itemIdAndChannel,isPreview);
        }else {
            return null;
        }
        return bitmap;
    }

    /**
     * Does nothing with the frames it receives; it exists so captureBitmap can register this
     * object as the display callback.
     */
    @Override
    public void onDisplay(int nPort, byte[] pBuf, int size, int width, int height, int stamp, int type, int reserved) {

    }

    /**
     * Passed unchanged to the player's start call through startPlay.
     */
    public interface PlaybackListener {
        void onSpeedChanged(float speed);
        void onSoundChanged(boolean isCanSpeek);

    }
}
