package jp.torrerix.cg;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import jp.torrerix.io.IO;
import jp.torrerix.util.LibraryLoader;

/**
 * An animated model with several clips, read from a raw resource and kept by native code. Each
 * node made from it shows one clip, posed at the time of the node's own player.
 */
public class QMD {
	static {
		LibraryLoader.loadLibrary("torrerix");
	}
	
	/**
	 * Handle for the native model.
	 */
	private long pointer;
	
	/**
	 * @throws RuntimeException wrapping the IOException when the resource cannot be read.
	 */
	public QMD(Resources resources, int resourceId) {
		InputStream in = resources.openRawResource(resourceId);
		try {
			try {
				create(IO.getByteArray(in));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}
	
	private native void create(byte[] data);
	private native void destroy();
	
	/**
	 * @return the length of the clip in seconds; 0 for a clip the data lacks.
	 */
	native double getClipLength(int index);
	
	/**
	 * Draws the clip posed at the time. Must run on the GL thread.
	 */
	native void draw(int index, double time);
	
	
	/**
	 * Each call returns a new node with its own player and transformation.
	 */
	public QMD.Node createNode(int index) {
		return new Node(this, index);
	}
	
	public static class Node extends jp.torrerix.cg.Node {
		private Node(final QMD qmd, final int index) {
			player = new ClockPlayer(qmd.getClipLength(index));
			Element mesh = new Element() {
				@Override
				protected void renderInLocalCoords() {
					qmd.draw(index, player.getCurrentTime());
				}
			};
			mesh.setSetting(StandardRenderSetting.createStandardSetting());
			addElement(mesh);
		}
		
		private final ClockPlayer player;
		
		/**
		 * @return the same player on every call.
		 */
		public Player getPlayer() {
			return player;
		}
	}
	
	/**
	 * Plays by the system's monotonic clock; a timer fires the end of each pass.
	 */
	private static class ClockPlayer implements Player {
		private final double duration;
		private Player.Delegate delegate;
		private int numberOfLoops;
		private boolean playing;
		// The position when not playing, or when playing started at startClock.
		private double time;
		private double startClock;
		private Timer timer;
		
		ClockPlayer(double duration) {
			this.duration = duration;
		}
		
		private static double getClock() {
			return System.nanoTime() / 1e9;
		}
		
		/**
		 * Arms a timer for the rest of the pass. A timer that is replaced or cancelled before its
		 * task takes the lock does nothing.
		 */
		private synchronized void arm() {
			disarm();
			final Timer timer = new Timer(true);
			this.timer = timer;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					didReachEnd(timer);
				}
			}, (long)Math.ceil((duration - getCurrentTime()) * 1000));
		}
		
		private synchronized void disarm() {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		
		/**
		 * With 0 loops the player stops at the end; otherwise it starts a new pass from 0. The
		 * delegate is told after the lock is released.
		 */
		private void didReachEnd(Timer firedTimer) {
			Player.Delegate delegate;
			boolean finished;
			synchronized (this) {
				if (timer != firedTimer) {
					return;
				}
				timer = null;
				delegate = this.delegate;
				finished = numberOfLoops == 0;
				if (finished) {
					playing = false;
					time = duration;
				} else {
					if (numberOfLoops > 0) {
						numberOfLoops--;
					}
					time = 0;
					startClock = getClock();
					arm();
				}
			}
			if (delegate != null) {
				if (finished) {
					delegate.didFinishPlaying(this);
				} else {
					delegate.didLoop(this);
				}
			}
		}
		
		/**
		 * Moves to the time; a playing clip keeps playing from there.
		 */
		private synchronized void moveTo(double time) {
			boolean playing = isPlaying();
			this.playing = false;
			disarm();
			this.time = time;
			if (playing) {
				play();
			}
		}
		
		@Override
		public synchronized Player.Delegate getDelegate() {
			return delegate;
		}
		
		@Override
		public synchronized void setDelegate(Player.Delegate delegate) {
			this.delegate = delegate;
		}
		
		@Override
		public synchronized int getNumberOfLoops() {
			return numberOfLoops;
		}
		
		@Override
		public synchronized void setNumberOfLoops(int numberOfLoops) {
			this.numberOfLoops = numberOfLoops;
		}
		
		/**
		 * With 0 loops the player stops playing as soon as the end is reached, even before the
		 * timer reports it.
		 */
		@Override
		public synchronized boolean isPlaying() {
			return playing && (numberOfLoops != 0 || getCurrentTime() < duration);
		}
		
		@Override
		public double getDuration() {
			return duration;
		}
		
		/**
		 * Does nothing while playing or at the end.
		 */
		@Override
		public synchronized void play() {
			if (!isPlaying() && getCurrentTime() != duration) {
				playing = true;
				startClock = getClock();
				arm();
			}
		}
		
		@Override
		public synchronized void pause() {
			if (isPlaying()) {
				time = getCurrentTime();
				playing = false;
				disarm();
			}
		}
		
		@Override
		public void rewind() {
			moveTo(0);
		}
		
		@Override
		public synchronized double getCurrentTime() {
			return playing ? Math.min(time + getClock() - startClock, duration) : time;
		}
		
		/**
		 * Times are clamped to 0 through the duration.
		 */
		@Override
		public void setCurrentTime(double currentTime) {
			moveTo(Math.max(0, Math.min(currentTime, duration)));
		}
	}
}
