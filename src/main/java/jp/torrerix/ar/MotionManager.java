/*
 * Keeps one shared instance that, once started, runs a tick on the main looper about thirty times
 * a second and pushes a 3x3 row-major matrix to native code each time. attachActivity must come
 * first. Until then start, stop and release do nothing. release stops ticking and drops the
 * instance, so the next attachActivity builds a new one.
 */
package jp.torrerix.ar;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MotionManager {
	/**
	 * Stays null until attachActivity; later calls keep the first instance and ignore their
	 * activity.
	 */
	private static MotionManager sharedInstance;
	
	private Handler handler;
	private Runnable runnable;
	
	public static void attachActivity(final Activity activity) {
		if (sharedInstance == null) {
			sharedInstance = new MotionManager(activity);
		}
	}
	
	public static void initialize() {
	}
	
	public static void release() {
		if (sharedInstance != null) {
			stop();
			sharedInstance._release();
			sharedInstance = null;
		}
	}
	
	public static void start() {
		if (sharedInstance != null) {
			sharedInstance._start();
		}
	}
	
	public static void stop() {
		if (sharedInstance != null) {
			sharedInstance._stop();
		}
	}
	
	private MotionManager(final Activity activity) {
	}
	
	private void _start() {
		this.runnable = new Runnable() {
			@Override
			public void run() {
				// _stop clears runnable and _start replaces it, so an already posted tick still
				// runs once, sees it is no longer the current one and stops rescheduling itself.
				if (MotionManager.this.runnable == this) {
					MotionManager.this._update();
					// 1000 / 30 is integer division, giving a 33 ms delay.
					MotionManager.this.handler.postDelayed(this, 1000 / 30);
				}
			}
		};
		
		// Ticks, and so the native pushMatrix calls, run on the main thread.
		this.handler = new Handler(Looper.getMainLooper());
		
		this.handler.postDelayed(this.runnable, 1000 / 30);
	}
	
	private void _stop() {
		this.runnable = null;
		// A pending tick checks runnable before it touches handler, so clearing both here cannot
		// reach a null handler.
		this.handler = null;
	}
	
	private void _release() {
	}
	
	private native void pushMatrix(final float[] values);
	
	private void _update() {
		// 回転行列を代入 : データ構造は、上から順に、第1行1-3列目、第2行1-3列目、第3行1-3列目
		float[] values = new float[9];
		// The nine values set here form the identity matrix.
		values[0] = 1.0f;
		values[1] = 0.0f;
		values[2] = 0.0f;
		values[3] = 0.0f;
		values[4] = 1.0f;
		values[5] = 0.0f;
		values[6] = 0.0f;
		values[7] = 0.0f;
		values[8] = 1.0f;

		
		this.pushMatrix(values);
	}
}
