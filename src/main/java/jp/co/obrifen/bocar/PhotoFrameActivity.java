/*
 * Shows a rear-camera AR screen that looks for four image targets, fades a full-screen photo frame
 * and a credit strip in and out, and saves photos taken with the camera button. Each camera image
 * goes through the engine and adjuster in the delegate, and the resulting list reaches
 * didRenderPreview. There the overlay quads are drawn and the first result goes to checkNewResult,
 * then to setUpEventEntry. Location fixes go through checkNewLocation to the same method, but only
 * to notify. onCreate builds the engine, onResume starts camera and location, onPause stops both,
 * and onDestroy removes the targets.
 */
package jp.co.obrifen.bocar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.opengl.GLES10;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.torrerix.ar.ARView;
import jp.torrerix.ar.CameraVideoStream;
import jp.torrerix.ar.FeaturePointsEngine;
import jp.torrerix.ar.Filter;
import jp.torrerix.ar.FilterFactory;
import jp.torrerix.ar.MeanFilter;
import jp.torrerix.cg.Color;
import jp.torrerix.cg.Image;
import jp.torrerix.cg.Quad;
import jp.torrerix.cg.Texture;

/**
 * The activity itself is the LocationListener that onResume registers with each enabled provider
 * and onPause removes.
 */
public class PhotoFrameActivity extends Activity implements LocationListener {
	/**
	 * The type argument is the per-image result list: createProcessingResultForImage returns it
	 * and didRenderPreview receives it.
	 */
	private ARView<List<FeaturePointsEngine.Result>> mARView;

	private FeaturePointsEngine mEngine;
	private FeaturePointsEngine.Adjuster mAdjuster;
	private Quad mFrameQuad;
	private Quad mCreditQuad;
	/**
	 * Opacity of both overlay quads, kept in 0..1. Each rendered preview moves it by 0.02, so a
	 * full fade takes about 50 frames.
	 */
	private double mAlphaFrame;

	/**
	 * Matching targets 1 to 3 both swaps the textures and notifies; mTargetNoFlag only swaps; any
	 * other target is ignored.
	 */
	private FeaturePointsEngine.Target mTarget1;
	private FeaturePointsEngine.Target mTarget2;
	private FeaturePointsEngine.Target mTarget3;
	private FeaturePointsEngine.Target mTargetNoFlag;

	/**
	 * Assigned in onResume; onPause uses it to remove updates, so it relies on onResume having run
	 * first.
	 */
	private LocationManager mLM;

	// フラグ画像が検出済みのイベントリスト
	private final Map<String, Boolean> mEventDetected = new HashMap<String, Boolean>();

	/**
	 * Has two independent parts: need_regist swaps the overlay textures at most once per entry
	 * name, tracked by mEventDetected, and need_notify sets the photo notification flag when
	 * needToShowEventPhoto returns false. It is synchronized because both the location path and
	 * the preview path call it.
	 */
	private synchronized void setUpEventEntry(EventEntry theEntry, boolean need_regist, boolean need_notify) {
		Bitmap bmp;
		String frame_resource_name = "";
		int resource_id = 0;

		if (need_regist && !mEventDetected.containsKey(theEntry.name)) {
			Log.d("BOCAR", "PhotoFrameActivity#SetUpEventEntry - " + theEntry.name);

			// 何かのイベント用なので、枠用のテクスチャを入れ替える
			mEventDetected.put(theEntry.name, true);
			// The new frame quad replaces whatever was drawn before, and from then on the render
			// code's null check passes.
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.frame_bg);
			mFrameQuad = new Quad(new Texture(new Image(bmp)));
			mFrameQuad.scale(2); // 全画面にしたいので、高さの２倍

			// クレジット用のテクスチャを入れ替える
			frame_resource_name = String.format("frame_%s", theEntry.name.substring(4));
			resource_id = getResources().getIdentifier(frame_resource_name, "drawable", getPackageName());
			// getIdentifier returns 0 when no drawable has that name.
			if (resource_id != 0) {
				bmp = BitmapFactory.decodeResource(getResources(), resource_id);
				mCreditQuad = new Quad(new Texture(new Image(bmp)));
				// 初期位置は縦横比がアイテムBOXに合っていないので直しておく
				mCreditQuad.scale(1.86, 0.146, 1);
				mCreditQuad.translate(0.0, -0.832, 0.0);
			} else {
				// 何も無いことにする
				mCreditQuad = new Quad();
				mCreditQuad.scale(0);
			}
		}

		// イベント写真待受処理
		if (need_notify && !MyApplication.getInstance().needToShowEventPhoto(theEntry.name)) {
			MyApplication.getInstance().setPhotoNotificationFlag(theEntry.name);

			// 注意：ログ確認用の処理を削除をしてはいけない
			List<String> ids = MyApplication.getInstance().readRecords("HmSa2WRPJQ3jV");
			for (String id : ids) {
				Log.d("BOCAR", "PhotoFrameActivity ReadRecords - " + id);
			}
			return;
		}
	}

	/**
	 * Distance is in metres, so an entry counts when it is under 1000 m away: 999.5 passes and
	 * 1000 does not. It also counts only while now is inside the entry's time window. This path
	 * only notifies and never swaps textures.
	 */
	private void checkNewLocation(Location location) {
		EventEntry[] entries = MyApplication.getInstance().getEventEntries();
		for (EventEntry entry : entries) {
			double distance = location.distanceTo(entry.createLocation());
			long from = entry.getSetRepeatingFromTimeInMillis();
			long to = entry.getSetRepeatingToTimeInMillis();

			Log.d("BOCAR", "PhotoFrameActivity#CheckNewLocation - " + entry.name + " - " + distance);

			if (distance < 1000) {
				// The bounds are inclusive: a time equal to from or to still counts.
				if (System.currentTimeMillis() < from || System.currentTimeMillis() > to) {
					// 対象外なので何もしない
					continue;
				}
				setUpEventEntry(entry, false, true);
			}
		}
	}

	/**
	 * Applies to every entry whose time window contains now, not just one entry linked to the
	 * matched target.
	 */
	private void checkNewResult(FeaturePointsEngine.Result result) {
		FeaturePointsEngine.Target hit_target = result.getTarget();
		if (hit_target.equals(mTarget1) || hit_target.equals(mTarget2) || hit_target.equals(mTarget3)) {
			EventEntry[] entries = MyApplication.getInstance().getEventEntries();
			for (EventEntry entry : entries) {
				long from = entry.getSetRepeatingFromTimeInMillis();
				long to = entry.getSetRepeatingToTimeInMillis();
				if (System.currentTimeMillis() < from || System.currentTimeMillis() > to) {
					// 対象外なので何もしない
					continue;
				}
				setUpEventEntry(entry, true, true);
			}
		} else if(hit_target.equals(mTargetNoFlag)) {
			EventEntry[] entries = MyApplication.getInstance().getEventEntries();
			for (EventEntry entry : entries) {
				long from = entry.getSetRepeatingFromTimeInMillis();
				long to = entry.getSetRepeatingToTimeInMillis();
				if (System.currentTimeMillis() < from || System.currentTimeMillis() > to) {
					// 対象外なので何もしない
					continue;
				}
				setUpEventEntry(entry, true, false);
			}
		}
	}

	/**
	 * Writes the bitmap as a full-quality JPEG named after the capture time to the second, then
	 * registers it with the media store. Two captures in the same second get the same file name.
	 */
	private void saveCapturedImage(Bitmap bitmap) {
		long dateTaken = System.currentTimeMillis();
		String title = DateFormat.format("yyyyMMdd-kkmmss", dateTaken).toString() ;
		String fileName = String.format("BOCAR_%s.jpg", title);
    	File file = new File(MyApplication.getInstance().getStorageDir(), fileName);
    	// Creates the storage directory on first use; if it already exists, mkdirs just returns
    	// false.
    	file.getParentFile().mkdirs();
    	try {
    		FileOutputStream fos = new FileOutputStream(file);
			try {
				// compress reports a failed write by its result, not by an exception
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
					throw new IOException(file.getPath());
				}
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// nothing to register
			return;
		}

    	// Runs only after a successful write. The DATA column gives the media store the file's
    	// absolute path.
    	ContentValues values = new ContentValues();
    	ContentResolver resolver = getContentResolver();
    	values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
    	values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
    	values.put(MediaStore.Images.Media.TITLE, fileName);
    	values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
    	resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mARView = new ARView<List<FeaturePointsEngine.Result>>(this);
		mARView.setVideoStream(CameraVideoStream.createRearCameraVideoStream(this));
		mARView.setCaptureSoundEnabled(true);

		mTarget1 = new FeaturePointsEngine.Target(getResources(), R.raw.will2014_01);
		mTarget2 = new FeaturePointsEngine.Target(getResources(), R.raw.will2014_02);
		mTarget3 = new FeaturePointsEngine.Target(getResources(), R.raw.will2014_03);
		mTargetNoFlag = new FeaturePointsEngine.Target(getResources(), R.raw.will2014_no_flag);

		mEngine = new FeaturePointsEngine(mARView.getVideoStream().getCameraProperty());
		mEngine.addTarget(mTarget1);
		mEngine.addTarget(mTarget2);
		mEngine.addTarget(mTarget3);
		mEngine.addTarget(mTargetNoFlag);

		// The adjuster gets each Filter it uses from this factory, so every one is a MeanFilter
		// with a maximum estimation time of 3.
		mAdjuster = new FeaturePointsEngine.Adjuster(new FilterFactory() {
			@Override
			public Filter createFilter() {
				MeanFilter result = new MeanFilter();
				result.setMaxEstimationTime(3);
				return result;
			}
		});

		mARView.setDelegate(new ARView.SimpleDelegate<List<FeaturePointsEngine.Result>>() {
			@Override
			public List<FeaturePointsEngine.Result> createProcessingResultForImage(
					ARView<List<FeaturePointsEngine.Result>> aView, jp.torrerix.ar.Image aImage) {
				// Runs once per camera image: detect the targets, then adjust. The returned list
				// is what didRenderPreview receives as aResults.
				return mAdjuster.adjustResults(mEngine.detectTargets(aImage));
			}

			@Override
			public void didRenderPreview(ARView<List<FeaturePointsEngine.Result>> aView,
					List<FeaturePointsEngine.Result> aResults) {
				super.didRenderPreview(aView, aResults);
				// With this matrix, x and y in -1..1 span the screen, which is why the frame quad
				// is scaled by 2 to fill it. The flipped z follows the GL depth convention.
				GLES10.glMatrixMode(GLES10.GL_PROJECTION);
				GLES10.glLoadMatrixf(new float[] {
				        1,  0,  0,  0
				,       0,  1,  0,  0
				,       0,  0, -1,  0
				,       0,  0,  0,  1
				}, 0);

				// Both quads stay null until setUpEventEntry first registers an entry, so no
				// overlay is drawn before then.
				if(mCreditQuad instanceof Quad && mFrameQuad instanceof Quad) {
					final ImageView img = (ImageView) findViewById(R.id.cameraButton);
					Calendar calendar = Calendar.getInstance(Locale.JAPANESE);
		           	// The zero-padded yyyyMMdd form makes string comparison match date order.
		           	String ymd = String.format(Locale.JAPANESE, "%04d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH));

		           	// マーカー認識できた時と、期間中は枠付け、通常時はカメラボタンのみ
					if((null != aResults && aResults.size() > 0) || (ymd.compareTo("20140730") > 0 && ymd.compareTo("20140801") <= 0)) {
						// The camera button appears as soon as the fade-in starts and disappears
						// as soon as the fade-out starts; views change on the UI thread only.
						if(mAlphaFrame < 1 && img.getVisibility() != View.VISIBLE) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									img.setVisibility(View.VISIBLE);
								}
							});
						}
						mAlphaFrame += 0.02;
						if(mAlphaFrame > 1) {
							mAlphaFrame = 1;
						}
					} else {
						if(mAlphaFrame > 0 && img.getVisibility() != View.GONE) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									img.setVisibility(View.GONE);
								}
							});
						}
						mAlphaFrame -= 0.02;
						if(mAlphaFrame < 0) {
							mAlphaFrame = 0;
						}
					}

					GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
					GLES10.glLoadIdentity();
					// Maps opacity to 0..255; for example, 0.5 gives 127 after truncation.
					mCreditQuad.setColor(new Color(255,255,255,(int)(mAlphaFrame*255)));
					mCreditQuad.render();
					mFrameQuad.setColor(new Color(255,255,255,(int)(mAlphaFrame*255)));
					mFrameQuad.render();
				}

				// マーカー認識
				if (null != aResults) {
					Iterator<FeaturePointsEngine.Result> it = aResults.iterator();
					while (it.hasNext()) {
						FeaturePointsEngine.Result result = it.next();
						checkNewResult(result);
						break;
					}
				}
			}

			@Override
			public void didCaptureImage(ARView<List<FeaturePointsEngine.Result>> aView, Bitmap aBitmapSrc) {
				super.didCaptureImage(aView, aBitmapSrc);
				saveCapturedImage(aBitmapSrc);
			}
		});
		// The layout is set after the ARView is configured; the view is then put inside the
		// container at full size.
		setContentView(R.layout.activity_photo_frame);
		FrameLayout container = (FrameLayout) findViewById(R.id.arViewContainer);
		container.addView(mARView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		ImageView img = (ImageView) findViewById(R.id.cameraButton);
		img.setClickable(true);
		// Starts hidden; the fade logic in didRenderPreview shows it.
		img.setVisibility(View.GONE);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mARView.capture();

				final View captureEffect = findViewById(R.id.captureEffect);

				Animation anim = AnimationUtils.loadAnimation(PhotoFrameActivity.this, R.anim.capture_effect);
				// Fill-after keeps the effect's last frame until onAnimationEnd hides the view.
				anim.setFillAfter(true);
				anim.setFillEnabled(true);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						captureEffect.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						captureEffect.setVisibility(View.GONE);
					}
				});
				captureEffect.startAnimation(anim);
			}
		});

		img = (ImageView) findViewById(R.id.backButton);
		img.setClickable(true);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the screen runs onPause and onDestroy, which release the camera,
				// location and targets.
				PhotoFrameActivity.this.finish();
			}
		});

		View captureEffect = findViewById(R.id.captureEffect);
		captureEffect.setVisibility(View.GONE);

		// DEBUG: イベント写真待受処理の待受フラグ値を表示する
		TextView tv = (TextView) findViewById(R.id.debugTextView);
		// Stays invisible, but still lists the entries for which needToShowEventPhoto is true.
		tv.setVisibility(View.INVISIBLE);
		tv.setText("DEBUG");
		EventEntry[] entries = MyApplication.getInstance().getEventEntries();
		for (EventEntry entry : entries) {
			if (MyApplication.getInstance().needToShowEventPhoto(entry.name)) {
				tv.append(":" + entry.name);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// 位置登録
		mLM = (LocationManager) getSystemService(LOCATION_SERVICE);
		List<String> providerList = mLM.getProviders(true);
		Iterator<String> providers = providerList.iterator();
		while (providers.hasNext()) {
			String provider = providers.next();

			// この画面に遷移してから１０分以上経っている位置情報は破棄する
			long validAfter = System.currentTimeMillis()-(10*60*1000);
			Location lastLocation = mLM.getLastKnownLocation(provider);
			if(null != lastLocation && lastLocation.getTime() > validAfter) {
				checkNewLocation(lastLocation);
			}
        	Log.d("BOCAR", "RequestLocationUpdates - " + provider);
			// Asks for updates at most every 30000 ms, with no minimum distance; each fix reaches
			// onLocationChanged.
			mLM.requestLocationUpdates(provider, 30000, 0, this);
		}

		// The view resumes before the stream starts, and onPause reverses this order.
		mARView.onResume();
		mARView.getVideoStream().start();

		// 期間中だけ処理する
		Calendar calendar = Calendar.getInstance(Locale.JAPANESE);
       	String ymd = String.format(Locale.JAPANESE, "%04d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH));

       	// ７月３１日と８月１日が各ブースの展示期間
       	if(ymd.equals("20140731") || ymd.equals("20140801")) {
       		// Empty statement: only the two accepted days go on. On any other day the method ends
       		// here, with location and camera already started.
       		;
       	} else {
       		// 期間以外なので何もしない
       		return;
       	}

		// 期間中は、ブースに応じて枠デザインを切り替える
		EventEntry[] entries = MyApplication.getInstance().getEventEntries();
		for (EventEntry entry : entries) {
			// The entry whose name equals today's yyyyMMdd string gets its textures without a
			// notification; only the first match is used.
			if(ymd.equals(entry.name)) {
				setUpEventEntry(entry, true, false);
				break;
			}
		}
	}

	@Override
	protected void onPause() {
		// The stream stops before the view pauses, the reverse of onResume.
		mARView.getVideoStream().stop();
		mARView.onPause();

		// 位置更新リクエスト解除
		mLM.removeUpdates(this);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Removes the four targets added in onCreate.
		mEngine.removeTarget(mTarget1);
		mEngine.removeTarget(mTarget2);
		mEngine.removeTarget(mTarget3);
		mEngine.removeTarget(mTargetNoFlag);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each update goes through the same distance and time-window check as the last known fixes
		// in onResume.
		checkNewLocation(location);
	}

	/**
	 * The interface requires the provider callbacks; nothing here reacts to them.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
