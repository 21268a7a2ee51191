/*
 * Plays one sound at a time through a single static MediaPlayer guarded by mutex. Each play
 * releases the current player and builds a fresh one, and stopping means releasing it. The volume
 * is kept in a field, so each new player gets the last value set.
 */
package jp.torrerix.ar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * 音の再生と停止を行う
 */
public class AudioPlayer {
	static MediaPlayer mediaPlayer = null;
	/**
	 * Remembered even while no player exists, and applied in playSound.
	 */
	static float volume = 1.0f;
	static Object mutex = new Object();
	
	public static void initialize() {
		synchronized(mutex) {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			}
		}
	}
	
	public static void release() {
		synchronized(mutex) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
	
	public static void setVolume(float value) {
		synchronized(mutex) {
			volume = value;
			if (mediaPlayer != null) {
				mediaPlayer.setVolume(value, value);
			}
		}
	}
	
	public static void playSound(AssetFileDescriptor afd) {
		synchronized(mutex) {
			// release and initialize lock mutex again. Java monitors are reentrant, so this
			// nesting does not block.
			release();
			initialize();

			try {
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				mediaPlayer.prepare();
				mediaPlayer.setVolume(volume, volume);
				mediaPlayer.start();
			} catch (Exception e) {
				// A failure after initialize leaves a player allocated but not playing, and the
				// next play or stop releases it.
				Log.d("Debug", "Error in playSound(): " + e);
			}
		}
	}
	
	public static void playOneShotSound(AssetFileDescriptor afd) {
		// Behaves exactly like playSound, so it also stops whatever is currently playing.
		playSound(afd);
	}
	
	public static void stopAllSounds() {
		release();
	}
	
}
