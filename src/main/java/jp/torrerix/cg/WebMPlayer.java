package jp.torrerix.cg;

import android.content.Context;
import android.opengl.GLES20;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import jp.torrerix.util.LibraryLoader;

/**
 * Plays a WebM file through native code. Every native call made after release() is skipped under
 * the lock on this, so getters then return 0 and commands do nothing.
 */
public class WebMPlayer implements Player {

	static {
		// Runs once when the class loads, so the native methods below are bound before any
		// constructor calls create().
		LibraryLoader.loadLibrary("torrerix");
	}

	/**
	 * Handle for the native player; release() sets it to 0.
	 */
	private long pointer;
	private boolean released;

	/**
	 * @param file A WebM file.
	 */
	public WebMPlayer(File file) {
		this(file.getAbsolutePath());
	}

	/**
	 * @param path A file path to WebM.
	 */
	public WebMPlayer(String path) {
		this(path, null);
	}

	/**
	 * @param context Application context.
	 * @param fileName File name in application assets. (Not an assets directory.)
	 */
	public WebMPlayer(Context context, String fileName) {
		// Passes the package file path so fileName is opened as an entry inside the package rather
		// than as a file system path.
		this(fileName, context.getPackageCodePath());
	}

	/**
	 * @param fileName
	 * @param packagePath
	 * 		Path to package file (apk) for your application.
	 * 		You can get the value by Context#getPackageCodePath().
	 */
	private WebMPlayer(String fileName, String packagePath) {
		// The constructor blocks and checks isPrepared() every 100 ms, with no upper limit on the
		// wait.
		create(fileName, packagePath);

		// Wait until the player will be prepared.
		while (!isPrepared()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	/**
	 * Release native objects if they are not released.
	 */
	public void release() {
		// The flag is checked and set under the lock, so destroy() runs at most once, even when
		// release() and finalize() overlap. A pending timer is cancelled so that no end or loop
		// callback comes after release.
		synchronized (this) {
			if (!released) {
				released = true;
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				destroy();
				pointer = 0;
			}
		}
	}

	/*-----------------------------------------------------------------------*
	 * Natives and Private Methods
	 *-----------------------------------------------------------------------*/
	private native void create(String fileName, String packagePath);
	private native boolean isPrepared();
	private native void destroy();

	native int nativeGetWidth();
	native int nativeGetHeight();
	native void nativeSetSupportingAlpha(boolean enabled);
	native void nativeUpdateTexture(Texture texture);

	/**
	 * @return the width of the video. Calling the method after release returns 0.
	 */
	int getWidth() {
		synchronized (this) {
			return !released ? nativeGetWidth() : 0;
		}
	}

	/**
	 * @return the height of the video. Calling the method after release returns 0.
	 */
	int getHeight() {
		synchronized (this) {
			return !released ? nativeGetHeight() : 0;
		}
	}

	void setSupportingAlpha(boolean enabled) {
		synchronized (this) {
			if (!released) {
				nativeSetSupportingAlpha(enabled);
			}
		}
	}

	private static double getTime() {
		return System.currentTimeMillis() / 1000.0;
	}

	private Timer timer;

	/**
	 * Replaces any pending timer with one that fires when the remaining playback time is up. For
	 * example, a duration of 10.0 s and currentTime 7.5 give a delay of 2500 ms; a time past the
	 * end fires at once.
	 */
	private void refreshTimer(final double currentTime) {
		synchronized (this) {
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					mightFinishPlaying();
				}
			}, Math.max(0, (long) ((getDuration() - currentTime) * 1000)));
		}
	}

	/**
	 * The timer can fire before the native position reaches the end; in that case it is rearmed
	 * for the time still left. At the end, numberOfLoops 0 reports finish. A negative count loops
	 * forever, since it is never decremented. A positive count is decremented, so 2 plays the clip
	 * three times in all.
	 */
	private void mightFinishPlaying() {
		double currentTime = getCurrentTime();
		if (currentTime < getDuration()) {
			refreshTimer(currentTime);
		} else {
			synchronized (this) {
				// A timer already firing when release() ran stops here.
				if (released) {
					return;
				}
				Delegate delegate = getDelegate();
				int numberOfLoops = getNumberOfLoops();
				if (numberOfLoops == 0) {
					if (delegate != null) {
						delegate.didFinishPlaying(this);
					}
				} else {
					if (numberOfLoops > 0) {
						setNumberOfLoops(numberOfLoops - 1);
					}
					// Order: seek to the start, notify the delegate, rearm the timer from 0, then
					// resume native playback.
					setCurrentTime(0);
					if (delegate != null) {
						delegate.didLoop(this);
					}
					refreshTimer(0);
					nativePlay();
				}
			}
		}
	}

	/*-----------------------------------------------------------------------*
	 * Public API (Implementation)
	 *-----------------------------------------------------------------------*/
	private Player.Delegate delegate;

	@Override
	public Player.Delegate getDelegate() {
		return delegate;
	}

	@Override
	public void setDelegate(Player.Delegate delegate) {
		this.delegate = delegate;
	}

	private int numberOfLoops;

	@Override
	public int getNumberOfLoops() {
		synchronized (this) {
			return numberOfLoops;
		}
	}

	@Override
	public void setNumberOfLoops(int numberOfLoops) {
		synchronized (this) {
			this.numberOfLoops = numberOfLoops;
		}
	}

	private boolean playing;

	@Override
	public boolean isPlaying() {
		// The end is detected lazily here: once the position reaches the duration, the native
		// player is paused and the flag is cleared.
		if (getCurrentTime() >= getDuration() && playing) {
			playing = false;
			synchronized (this) {
				if (!released) {
					nativePause();
				}
			}
		}
		return playing;
	}

	/**
	 * @return the duration of the video (second.) Calling the method after release returns 0.
	 */
	@Override
	public double getDuration() {
		synchronized (this) {
			return !released ? nativeGetDuration() : 0;
		}
	}

	private native double nativeGetDuration();

	/**
	 * Only if the player is not playing and not at the end, play it.
	 */
	@Override
	public void play() {
		// A position exactly equal to the duration counts as the end. From there play() does
		// nothing until rewind() or setCurrentTime().
		if (!isPlaying() && getCurrentTime() != getDuration()) {
			refreshTimer(getCurrentTime());
			playing = true;
			synchronized (this) {
				if (!released) {
					nativePlay();
				}
			}
		}
	}

	@Override
	public void pause() {
		// Cancelling the timer keeps end and loop callbacks from firing while paused.
		if (isPlaying()) {
			synchronized (this) {
				if (!released) {
					nativePause();
				}
			}
			playing = false;
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}

	private native void nativePlay();
	private native void nativePause();

	/**
	 * Rewind the player.
	 * When the player playing, it keeps playing.
	 */
	@Override
	public void rewind() {
		// The state is read before rewinding, so a clip that was playing resumes from the start.
		boolean playing = isPlaying();

		synchronized (this) {
			if (!released) {
				this.nativeRewind();
			}
		}
		if (playing) {
			synchronized (this) {
				if (!released) {
					this.nativePlay();
				}
			}
		}
	}

	private native void nativeRewind();

	/**
	 * @return playing time (second.)
	 */
	@Override
	public double getCurrentTime() {
		return privateGetCurrentTime();
	}

	private double privateGetCurrentTime() {
		synchronized (this) {
			return !released ? nativeGetCurrentTime() : 0;
		}
	}

	private native double nativeGetCurrentTime();

	/**
	 * Wait until the player seeks to the currentTime position,
	 * so it may cause lagging. If you seek to a position but not want to wait it,
	 * use seek(double) private method.
	 * @param currentTime The new time position in seconds.
	 */
	@Override
	public void setCurrentTime(double currentTime) {
		// Zero or negative times rewind instead of seeking.
		if (currentTime <= 0) {
			synchronized (this) {
				if (!released) {
					nativeRewind();
					if (isPlaying()) {
						nativePlay();
					}
				}
			}
		} else {
			seek(currentTime);
			// Busy-wait while the current time is not larger than the given time.
			double startTime = getTime();
			// Waits at most 0.25 s for the position to pass the target. If it does not, the
			// playing flag is cleared. A player still playing then has its timer armed from the
			// requested time; a paused one gets none until play().
			while (currentTime >= privateGetCurrentTime()) {
				// If the time was spent more over 0.25 seconds, we stop seeking.
				if (getTime() - startTime > 0.25) {
					playing = false;
					break;
				}
			}
			if (playing) {
				refreshTimer(currentTime);
			}
		}
	}

	private void seek(double time) {
		synchronized (this) {
			if (!released) {
				nativeSeek(time);
			}
		}
	}

	private native void nativeSeek(double time);

	void updateTexture(Texture texture) {
		synchronized (this) {
			if (!released) {
				nativeUpdateTexture(texture);
			}
		}
	}

	/**
	 * Pixel data that the JNI callback below passes into the new Image.
	 */
	private byte[] bytes;

	/**
	 * Called via JNI. Don't use me.
	 */
	private void updateTexture(Texture texture, int width, int height, int format) {
		// Locks the texture so the image update and prepare() happen as one step for other users
		// of the same lock. Image errors are printed, and prepare() still runs.
		synchronized (texture) {
			try {
				texture.updateImage(new Image(width, height, format, GLES20.GL_UNSIGNED_BYTE, bytes));
			} catch (GLException e) {
				e.printStackTrace();
			} catch (Texture.IllegalImageSizeException e) {
				e.printStackTrace();
			}
			texture.prepare();
		}
	}
}
