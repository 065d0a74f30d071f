/*
 * Base for stream decoders: the default inputData only marks the decoder as running on its first
 * call, stopTalkPlay does nothing, and subclasses supply sound start and stop.
 */
package com.alvavia.videolib.impl;

import com.cn21.ehome.pro.helper.VideoPlayerController.PlaybackListener;
import com.alvavia.videolib.StreamPlayer;

/**
 * 解码器抽象
 */
public abstract class AbstractDecoder implements StreamPlayer {
	private Boolean isrun = false;
	protected byte[] outbuf = null;
	protected void inputData(byte[] data, int length, int type, PlaybackListener speedListener) {
		if(!isrun) {
			isrun = true;
		}
	} 
	public void stopTalkPlay() {
	};
	/**
	 * 播放声音
	 */
	protected abstract boolean playSound();

	/**
	 * 关闭声音
	 */
	protected abstract boolean stopSound();
}
