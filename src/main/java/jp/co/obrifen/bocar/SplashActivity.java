/*
 * Shows a splash image that starts transparent, fades in, then opens HomeActivity. Each resume
 * hides the image, schedules a one-second fade-in after one second, and starts HomeActivity at
 * three seconds. The delayed tasks go through a LifecycleHandler that is told of each resume and
 * pause.
 */
package jp.co.obrifen.bocar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import jp.torrerix.util.LifecycleHandler;

public class SplashActivity extends Activity {
	private LifecycleHandler mHandler = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// API14以上ではソフトウェア描画にする
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			((ViewGroup)findViewById(android.R.id.content)).getChildAt(0).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A zero-length 0-to-0 fade with fill-after keeps the image transparent until the fade-in
		// starts.
		startAlphaAnimation(0f, 0f, 0);

		// A new handler is made on every resume; onPause relies on this having run first.
		mHandler = new LifecycleHandler();
		mHandler.onResume();

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startAlphaAnimation(0f, 1f, 1000);
			}
		}, 1000);

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startMainActivity();
			}
		}, 3000);
	}

	@Override
	protected void onPause() {
		mHandler.onPause();
		super.onPause();
	}

	/**
	 * The empty body ignores Back, so the splash cannot be left before the handoff.
	 */
	@Override
	public void onBackPressed() {
	}

	private void startMainActivity() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), HomeActivity.class);
		startActivity(intent);
		// Finishing keeps the splash off the back stack.
		finish();
	}

	private void startAlphaAnimation(float start , float end, long duration ) {
		// アニメーションの生成
		Animation anim = new AlphaAnimation( start , end ) ;
		// アニメーションの継続時間
		anim.setDuration(duration) ;
		// アニメーション終了時の状態を保持(true:する false:しない)
		anim.setFillAfter(true) ;
		// AnimationをViewへセット
		ImageView imageView1 = (ImageView)findViewById(R.id.imageView1) ;
		imageView1.startAnimation(anim) ;
	}

}
