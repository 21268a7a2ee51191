package jp.torrerix.util;

import android.os.Handler;
import android.os.SystemClock;

public class LifecycleHandler {

    private Handler mHandler = null;
    private boolean mInFront = true;

    /**
     * Handler binds to the constructing thread's Looper, so build this on a looper thread;
     * runnables run there.
     */
    public LifecycleHandler() {
        mHandler = new Handler();
    }

    public synchronized void onResume() {
        mInFront = true;
    }

    public synchronized void onPause() {
        mInFront = false;
    }

    public boolean post(final Runnable r) {
        return this.postDelayed(r, 0);
    }

    public boolean postDelayed(final Runnable r, final long milliseconds) {
        return this.postAtTime(r, SystemClock.uptimeMillis() + milliseconds);
    }

    /**
     * uptimeMillis is an absolute SystemClock.uptimeMillis time, not a delay.
     */
    public boolean postAtTime(final Runnable r, final long uptimeMillis) {
        // The posted runnable is skipped if the owner is paused when it fires.
        return mHandler.postAtTime(new Runnable() {
            @Override public void run() {
                if (mInFront) r.run();
            }
        }, uptimeMillis);
    }

}
