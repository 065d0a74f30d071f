/*
 * Plays raw PCM through a streaming AudioTrack at 8000 Hz, mono, 16-bit. The track is built in the
 * constructor, so the order is play, then any number of inputdata writes, then stop, which also
 * releases the track; a stopped instance cannot be played again, so callers build a new one.
 */
package com.alvavia.videolib.impl;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.support.v4.app.Fragment;

class AudioPlay {
	private AudioTrack audioTrackplayer;
	static class AudioParam{
		int mFrequency = 8000;
		int mChannel = AudioFormat.CHANNEL_OUT_MONO;
		int mSampBit = AudioFormat.ENCODING_PCM_16BIT;
		AudioParam() {
			
		}
	}
	/**
	 * Static, so every AudioPlay shares these settings; changing a field changes every track built
	 * afterwards.
	 */
	private static AudioParam audioParam = new AudioParam();
	AudioPlay(Fragment context) {
		init(context);
	}
	private void init(Fragment context) {
		int buffersize = AudioTrack.getMinBufferSize(audioParam.mFrequency,
				audioParam.mChannel, audioParam.mSampBit);
		// getMinBufferSize returns a negative error code for an unsupported format, so a
		// non-positive size throws before any track is built.
		if (buffersize <= 0) {
			throw new IllegalStateException("AudioTrack is not available "
					+ buffersize);
		}
		
		// The builder exists from API 23; older versions use the stream-type constructor with the
		// same rate, channel, encoding and buffer size.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			AudioAttributes attributes = new AudioAttributes.Builder()
		            .setUsage(AudioAttributes.USAGE_MEDIA)
		            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
		            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
		            .build();
			AudioFormat format = new AudioFormat.Builder()
		            .setEncoding(audioParam.mSampBit)
		            .setSampleRate(audioParam.mFrequency)
		            .setChannelMask(audioParam.mChannel)
		            .build();
			audioTrackplayer = new AudioTrack.Builder()
									.setAudioAttributes(attributes)
									.setAudioFormat(format)
									.setTransferMode(AudioTrack.MODE_STREAM)
									.setBufferSizeInBytes(buffersize*16)
									.build();
		}else{
			audioTrackplayer  = new AudioTrack(AudioManager.STREAM_MUSIC, audioParam.mFrequency,
					audioParam.mChannel, audioParam.mSampBit, buffersize*16,
					AudioTrack.MODE_STREAM);
		}
	}
 

	void play() {
		if (audioTrackplayer != null)
			audioTrackplayer.play();
	}

	/**
	 * In stream mode the write blocks until the bytes are queued.
	 */
	public void inputdata(byte[] buf, int len) {
		audioTrackplayer.write(buf, 0, len);
	}

	void stop() {
		if (audioTrackplayer != null) {
			audioTrackplayer.stop();
			audioTrackplayer.release();
		}
	}
}
