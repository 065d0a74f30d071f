/*
 * Defines a camera link, addressed by IP or device id, with separate video and audio connect and
 * disconnect calls, each returning an int, plus a decoder setter.
 */
package com.alvavia.videolib;

import com.cn21.ehome.pro.helper.VideoPlayerController.PlaybackListener;
import com.alvavia.videolib.impl.AbstractDecoder;

public interface VideoConnector {
	/**
	 * 设备连接
	 * @param cameraRefId 可能为IP，也可能为设备ID
	 */
	int connect(String cameraRefId, PlaybackListener listener);
	/**
	 * 关闭连接
	 */
	int disConnect();
	/**
	 * 语音连接
	 */
	int audioconnect(String cameraRefId);
	/**
	 * 关闭语音连接
	 */
	int disConnectaudio();
	
	/**
	 * 设置Decoder
	 */
	void setDecoder(AbstractDecoder decoder);
}
