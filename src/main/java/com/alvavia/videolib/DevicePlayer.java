/*
 * Defines a device video player: start binds a camera id to a SurfaceView with a sound flag and a
 * playback listener, stop ends playback, and getters expose a snapshot, the Player, its port and
 * the device type.
 */
package com.alvavia.videolib;

import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.cn21.ehome.pro.helper.VideoPlayerController.PlaybackListener;

import org.MediaPlayer.PlayM4.Player;

/**
 * 设备视频播放器接口
 */
public interface DevicePlayer {
	/**
	 * 初始化播放器
	 * @param cameraRefId 设备序列号
	 * @param isNeedPlaySound 是否需要播放声音
	 */
	public void start(String cameraRefId, SurfaceView SurfaceView, boolean isNeedPlaySound, PlaybackListener listener);
	/**
	 * 关闭播放
	 */
	public void stop();

	/**
	 * 获取图片
	 */
	public Bitmap getPicture();

	/**
	 * 获取播放器
	 */
	public Player getPlayer();
	/**
	 * 获得播放器播放端口
	 */
	public int getPlayPort();
	
	public String getDeviceType();
}
