package com.alvavia.videolib.impl;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cn21.ehome.pro.helper.VideoPlayerController.PlaybackListener;
import com.cn21.ehome.pro.x_widget.x_custom.CustomSurfaceView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.MediaPlayer.PlayM4.Player;

/**
 * 海康解码器抽象
 */
@SuppressWarnings("deprecation")
public abstract class AbstractHKDecoder extends AbstractDecoder {
	private static final String TAG = "AbstractHKDecoder";
	public PlaybackListener mSpeedListener;
	public AudioPlay audioPlay = null;
	private boolean isVideoCoverRemove = false;
	private SurfaceHolder sh;
	boolean playSound = true;
	boolean finishframe = false;
	/**
	 * One player instance and port per decoder, acquired when the object is created.
	 */
	private Player player = Player.getInstance();
	
	/**
	 * The port is fetched at construction; closeStream sets it to -1 only after every shutdown
	 * step succeeds.
	 */
	protected int mPort = player.getPort();
	private boolean playStarted = false;
	private boolean talkFlag = false;
	@Override
	public int getmPort() {
		return mPort;
	}
	/**
	 * Order matters: stop, then close the stream, then free the port. The first failure ends the
	 * chain, so the port stays set.
	 */
	@Override
	public void closeStream() {
		player.stopSound();
		if (!player.stop(mPort)) {
			Log.e(TAG, "stop is failed!");
		} else if (!player.closeStream(mPort)) {
			Log.e(TAG, "closeStream is failed!");
		} else if (!player.freePort(mPort)) {
			Log.e(TAG, "freePort is failed!" + mPort);
		} else {
			mPort = -1;
		}
	}
	@Override
	public void stopTalkPlay() {
		if(audioPlay!=null) {
			audioPlay.stop();
			// A released track cannot play again; the next talk packet builds a new one.
			audioPlay = null;
		}
		// The next talk packet sets up a new buffer and track.
		talkFlag = false;
		outbuf = null;
	}
	/**
	 * type 1 is video stream data, type 2 is G.711 mu-law talk audio; any other type is ignored.
	 */
	@Override
	public void inputData(byte[] data, int length, int type, PlaybackListener speedListener) {
		mSpeedListener = speedListener;
		// The first video packet only sets up the player and, once play succeeds, calls itself again,
		// so the same packet is fed once playStarted is true.
		if(type==1) {
			if (!playStarted) {
				if (!player.setStreamOpenMode(mPort, 1)) {
					Log.e(TAG, "setStreamOpenMode failed");
				}
				if (!player.setSecretKey(mPort, 1, "YOUR_SECRET_KEY_".getBytes(), 128)) {
					Log.e(TAG, "setSecretKey failed");
				}
				if (!openStreams()) {
					Log.e(TAG, "openStream failed");
				}

				// playStarted becomes true only if play succeeds; if it fails the packet is dropped and the
				// next video packet repeats the setup.
				if (!player.play(mPort, sh)) {
					Log.e(TAG, "---haikan play failed---");
				} else {
					playStarted = true;
				}
				if (playSound) {
					player.playSound(mPort);// 和视频图片同时播放
				}
				
				if (playStarted) {
					inputData(data, length, type, mSpeedListener);
				}
			} else {
				try {
					// The listener is told once, on the first packet fed after setup.
					if (!isVideoCoverRemove) {
						speedListener.onSoundChanged(true);
						isVideoCoverRemove = true;
					}
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}
				
				player.inputData(mPort, data, length);
			}
		} else if(type==2) {
			// Four times the packet length, grown when a longer packet arrives.
			if (outbuf == null || outbuf.length < length * 4) {
				outbuf = new byte[length * 4];
			}
			if (!talkFlag) {
				if (audioPlay == null) {
					audioPlay = new AudioPlay(null);
				}
				audioPlay.play();
				talkFlag = true;
			}
			// The converter writes into outbuf and returns the number of PCM bytes it produced.
			int outlen = G711.G711UTOPCM(data, length, outbuf);
			try {
				if (audioPlay != null)
					audioPlay.inputdata(outbuf, outlen);
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		Log.i(TAG,"play Sound!");
	}
	/**
	 * This overload always returns false; subclasses open through openStreams instead.
	 */
	public boolean openStream(int port,int deviceType) {
		return false;
	}

	public boolean openStream(int nPort, byte[] pFileHeadBuf, int nSize, int nBufPoolSize) {
		return player.openStream(nPort, pFileHeadBuf, nSize, nBufPoolSize);
	}

	/**
	 * Only stores the surface holder and sound choice; the player opens on the first video packet,
	 * so this must run before inputData.
	 */
	public void start(SurfaceView SurfaceView, boolean isPlaySound,PlaybackListener speedListener) {
		if(SurfaceView instanceof CustomSurfaceView){
			CustomSurfaceView customsv = (CustomSurfaceView)SurfaceView;
			customsv.setPort(mPort);
			customsv.setPlayer(player);
			// 101 marks a player of this decoder type for the custom surface view.
			customsv.setPlayingDeviceType(101);
		}
    	this.playSound = isPlaySound;
    	sh=SurfaceView.getHolder();
    	
	}

	public Player getPlayer(){
		return this.player;
	}

	public Bitmap getPicture() {
		return null;
	}

	protected boolean playSound() {
		return player.playSound(mPort);
	}

	protected boolean stopSound() {
		return player.stopSound();
	}
	public void pauseStream() {
		player.pause(mPort, 1);
	}
	public void resumeStream() {
		player.pause(mPort, 0);
	}
	public void slowStream() {
		player.slow(mPort);
	}
	public void fastStream() {
		player.fast(mPort);
	}
	/**
	 * Normal speed is restored by calling play again on the same surface.
	 */
	public void normalSpeedStream() {
		player.play(mPort, sh);
	}
	
	protected abstract void putHeader();
	protected abstract boolean openStreams();
}
