/*
 * Shows the camera preview through a GL view and passes camera frames, touches, draws and
 * lifecycle events to the native ARView library. Native start waits until two things have
 * happened: the camera has reported its preview size and field of view, and the GL surface has
 * reported its size. Whichever of these comes last calls start(), which runs nativeStart at most
 * once per run. The camera callbacks, the GL callbacks and the lifecycle methods synchronize on
 * the activity itself around config, started and surfaceTexture. Public helpers load assets and
 * textures, play sounds and save images to the gallery.
 */
package jp.torrerix.ar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.torrerix.io.IO;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * ARViewアクティビティ
 */
@SuppressLint("NewApi")
public class ARViewActivity extends Activity {
	
	/**
	 * Parameters gathered from the camera callback and the GL surface before native start. Both
	 * sources fill it in, in either order.
	 */
	public static class ARConfig {
		int sceneId = 0;
		int width = 0;
		int height = 0;
		float fov = 45;
		int glWidth = 0;
		int glHeight = 0;
		int format;
		int cameraTextureId = 0;
		/**
		 * Set in onCreate from the current configuration. Its value can only be Unknown, Portrait
		 * or LandscapeRight.
		 */
		int orientation = AROrientationUnknown;
		
		ARConfig() {
		}
		
		/**
		 * Each size must be positive and fov must be above zero. A missing camera or GL size keeps
		 * start() from being called.
		 */
		boolean isReady() {
			return width > 0 && height > 0 && fov > 0 && glWidth > 0 && glHeight > 0;
		}
	}
	
	/** 方向不明 */
	public static final int AROrientationUnknown = 0;
	
	/** 縦持ち */
	public static final int AROrientationPortrait = 1;
	
	/** 縦持ち（上下逆） */
	public static final int AROrientationPortraitUpsideDown = 2;
	
	/** 横持ち（右） */
	public static final int AROrientationLandscapeRight = 3;
	
	/** 横持ち（左） */
	public static final int AROrientationLandscapeLeft = 4;
	
	
	class CameraCallback implements CameraManager.Callback, GLSurfaceView.Renderer {
		private boolean glInitialized = false;

		public void onCaptureStart(CameraManager cameraManager, CameraConfig cameraConfig) {
			synchronized (ARViewActivity.this) {
				config.width = cameraConfig.width;
				config.height = cameraConfig.height;
				config.format = 1;
				// A camera that reports a field of view of zero or less gets 45, the same value as
				// the field's default.
				if (cameraConfig.fov > 0) {
					config.fov = (float) cameraConfig.fov;
				} else {
					config.fov = 45;
				}
				// If the GL size has not arrived yet, this does nothing, and onSurfaceChanged
				// calls start() later instead.
				if (config.isReady()) {
					start();
				}
			}
		}

		public void onCaptureFrame(CameraManager cameraManager, byte[] bytes) {
			synchronized (ARViewActivity.this) {
				// Frames that arrive before start() or after a pause are dropped. Both calls run
				// under the activity lock, so onDrawFrame cannot render while a frame is being
				// handed to native code.
				if (started) {
					glView.requestRender();
					nativeCaptureFrame(bytes);
				}
			}
		}

		public void onCaptureStop(CameraManager cameraManager) {
			// CameraManager.stop calls this while holding its own lock. Later frames and draws
			// then skip the native calls.
			started = false;
		}

		public void onDrawFrame(GL10 gl) {
			synchronized (ARViewActivity.this) {
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1);
				// The screen is cleared on every draw, so it shows black until native rendering
				// has started.
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
				
				if (started) {
					if (surfaceTexture != null) {
						// Latches the newest camera frame into the external texture. The 4x4
						// transform that follows maps the texture coordinates of that frame, and
						// it is passed to native code before the render call.
						surfaceTexture.updateTexImage();
						
						float[] textureMatrix = new float[16];
						surfaceTexture.getTransformMatrix(textureMatrix);
						nativeGLSetTextureMatrix(textureMatrix);
					}
					nativeGLRender();
				}
			}
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			synchronized (ARViewActivity.this) {
				// Only the first positive size is recorded. Later size changes, such as after a
				// rotation, leave glWidth and glHeight as they were.
				if (!glInitialized && width > 0 && height > 0) {
					glInitialized = true;
					config.glWidth = width;
					config.glHeight = height;
					if (config.isReady()) {
						start();
					}
				}
			}
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			synchronized (ARViewActivity.this) {
				// A texture is created only when CameraManager made no SurfaceView.
				// setSurfaceTexture may start the preview at once if the camera has already been
				// started.
				if (cameraManager.getSurfaceView() == null) {
					surfaceTexture = glView.createSurfaceTexture();
					if (surfaceTexture != null) {
						cameraManager.setSurfaceTexture(surfaceTexture);
						ARViewActivity.this.config.cameraTextureId = glView.getSurfaceTextureId();
					}
				}
			}
		}
	}

	
	static {
		// Loaded when the class initializes, before any native method can run.
		System.loadLibrary("ARView");
	}

	private FrameLayout contentView;
	private boolean running;
	private ARConfig config;
	private GLView glView;
	private CameraManager cameraManager;
	/**
	 * False when the activity was recreated in an orientation that does not match the requested
	 * one. The lifecycle methods then skip all camera and native calls, and glView and
	 * cameraManager stay null.
	 */
	private boolean validActivity;
	/**
	 * True from start() until onPause or onCaptureStop. It gates frame forwarding and native
	 * rendering.
	 */
	private boolean started;
	private SurfaceTexture surfaceTexture;

	/**
	 * 画面生成
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("Debug", "##############################################" );
		Log.d("Debug", "            ARViewActivity started            " );
		Log.d("Debug", "##############################################" );

		config = new ARConfig();
		config.sceneId = this.getIntent().getIntExtra("sceneId", 0);
		config.orientation = getOrientationFromConfig();
		
		// The check applies only when the activity is being recreated. For example, if portrait is
		// requested (1) but the configuration is landscape (3), nothing is set up. If both sides
		// map to Unknown (0 == 0), the activity counts as valid.
		if (savedInstanceState != null && !isValidOrientation()) {
			// 再生成時に向きがマニフェストと一致しない場合は初期化しない
			validActivity = false;
		} else {
			started = false;
			validActivity = true;
			
			contentView = new FrameLayout(this);
			setContentView(contentView);
			
			CameraCallback cameraCallback = new CameraCallback();
			
			glView = new GLView(this, cameraCallback);
			// Down, up and move are forwarded with view coordinates. Other actions, such as cancel
			// or extra pointers, are not forwarded but are still consumed.
			glView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					float x = event.getX();
					float y = event.getY();
					
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						nativeOnTouch(action, x, y);
						break;
						
					case MotionEvent.ACTION_UP:
						nativeOnTouch(action, x, y);
						break;
						
					case MotionEvent.ACTION_MOVE:
						nativeOnTouch(action, x, y);
						break;
					}
					
					// Returning true claims the gesture, so the later move and up events are
					// delivered to this view.
					return true;
				}
			});
			contentView.addView(glView, getLayoutParam(0, 0));

			// The front-camera choice is set before CameraManager is constructed, and its
			// constructor also fetches the current config.
			CameraConfig cconf = CameraConfig.getCurrentConfig();
			cconf.useFrontCamera = useFrontCamera();
			cameraManager = new CameraManager(this, cameraCallback);

			// A SurfaceView exists only when SurfaceTexture is not supported. It goes at index 0,
			// behind the GL view, at 1x1 pixels, and frames still arrive through the preview
			// callback.
			if (cameraManager.getSurfaceView() != null) {
				contentView.addView(cameraManager.getSurfaceView(), 0,
						getLayoutParam(1, 1));
			}
			
			MotionManager.attachActivity(this);
			
			nativeOnCreate();
		}
	}
	
	/**
	 * Safe to call from both the capture and surface callbacks. Whichever calls second finds
	 * started false and runs nativeStart. onPause resets started, so the next run can start again.
	 */
	protected void start() {
		synchronized (this) {
			if (!started) {
				started = true;
				
				nativeStart();
			}
		}
	}

	/**
	 * onDestroy() ハンドラ
	 */
	@Override
	protected void onDestroy() {
		if (validActivity) {
			// Native teardown runs only when nativeOnCreate ran.
			nativeOnDestroy();
		}
		super.onDestroy();
	}

	/**
	 * onResume() ハンドラ
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (validActivity) {
			synchronized (this) {
				// This only starts the camera. Its onCaptureStart callback later triggers start()
				// once the GL size is known.
				cameraManager.start();
			}
		}
	}

	/**
	 * onPause() ハンドラ
	 */
	@Override
	protected void onPause() {
		if (validActivity) {
			synchronized (this) {
				// Clearing started under the lock means frame and draw callbacks that are waiting
				// on the lock skip native work after this. Sounds, native code and then the camera
				// are stopped in that order.
				started = false;
				stopAllSounds();
				
				nativeStop();
				cameraManager.stop();
			}
		}
		super.onPause();
	}

	/**
	 * Only plain portrait and landscape requests map to a known value, so reverse, sensor or
	 * unspecified requests compare as Unknown.
	 */
	protected boolean isValidOrientation()
	{
		int orientationFromManifest = getOrientationFromManifest();
		int orientationFromConfig = getOrientationFromConfig();

		return orientationFromManifest == orientationFromConfig;
	}
	
	protected int getOrientationFromConfig()
	{
		int result;
		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			result = AROrientationPortrait;
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			result = AROrientationLandscapeRight;
			break;

		default:
			result = AROrientationUnknown;
			break;
		}
		
		return result;
	}
	
	protected int getOrientationFromManifest()
	{
		int result;
		switch (getRequestedOrientation()) {
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			result = AROrientationPortrait;
			break;

		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			result = AROrientationLandscapeRight;
			break;

		default:
			result = AROrientationUnknown;
			break;
		}
		
		return result;
	}
	
	/**
	 * カメラの選択（サブクラスでオーバーライドして使用）
	 * @return 前面カメラを優先ならtrue
	 */
	public boolean useFrontCamera() {
		// Subclasses override this to ask for the front camera.
		return false;
	}

	/**
	 * テクスチャ読み込み
	 */
	public int loadGLTexture(String path, int[] texRect) {
		return glView.loadTexture(path, texRect);
	}
	
	/**
	 * アセットのデータを読み込む
	 */
	public byte[] loadAssetsData(String path) {
		// Returns null when the asset cannot be opened or read. The stream is read to its end and
		// closed.
		byte data[];
		try {
			InputStream is = getAssets().open(path);
			try {
				data = IO.getByteArray(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			data = null;
		}
		return data;
	}
	
	/**
	 * キャッシュディレクトリーのパスを返す
	 */
	public String getCacheDirectoryPath() {
		return getCacheDir().getAbsolutePath();
	}

	private ViewGroup.LayoutParams getLayoutParam(int width, int height) {
		// A size of 0 means fill the parent, and any other value is used as pixels. For example,
		// (1, 1) gives a 1x1-pixel view.
		return new FrameLayout.LayoutParams(width == 0 ? FrameLayout.LayoutParams.FILL_PARENT : width,
											height == 0 ? FrameLayout.LayoutParams.FILL_PARENT : height);
	}
	
	/**
	 * 音を再生する
	 * 
	 * @param assetName	音ファイル名
	 */
	public void playSound(String assetName) {
		try {
			// Callers pass the asset name without its extension. A missing asset or any playback
			// error is logged and ignored.
			assetName += ".mp3";
			AssetFileDescriptor afd = getResources().getAssets().openFd(assetName);
			AudioPlayer.playSound(afd);
		} catch(Exception e) {
			Log.d("Debug", "ARViewActivity::playSound(): " + e);
		}
	}
	
	/**
	 * One Shot音を再生する
	 */
	public void playOneShotSound(String assetName) {
		try {
			// Follows the same rules as playSound: ".mp3" is appended, and errors are only logged.
			assetName += ".mp3";
			Log.d("Debug", "ARViewActivity::playOneShotSound(" + assetName + ")");
			
			AssetFileDescriptor afd = getResources().getAssets().openFd(assetName);
			AudioPlayer.playOneShotSound(afd);
		} catch(Exception e) {
			Log.d("Debug", "ARViewActivity::playOneShotSound(): " + e);
		}
	}
	
	/**
	 * 再生中の音を停止する
	 */
	public void stopAllSounds() {
		AudioPlayer.stopAllSounds();
	}
	
	/**
	 * ボリュームの設定
	 * @param volume	音量（0.0-1.0）
	 */
	public void setVolume(float volume) {
		AudioPlayer.setVolume(volume);
	}

	/**
	 * 画像の保存
	 * @param pixels	ARGB画像データ
	 * @param width		画像の幅
	 * @param height	画像の高さ
	 */
	public void saveImage(int[] pixels, int width, int height) {
		Log.d("Debug", "ARViewActivity::saveImage(" + width + "x" + height + ")");
		
		try {
			// pixels must hold width*height ARGB ints. If saving the file throws, the gallery
			// insert is skipped and only a log entry remains.
			Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			Uri uri = saveBitmap(bitmap);
			insertIntoGallery(uri);
		} catch(Exception e) {
			Log.d("Debug", "Error in ARViewActivity::saveImage(): " + e);
		}
	}
	
	private Uri saveBitmap(Bitmap bitmap) throws IOException {
		FileOutputStream os = null;
		
		try {
			// The pattern gives 14 digits down to the second, so two saves within the same second
			// produce the same name and the second overwrites the first.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
			String filename = "BOC-" + sdf.format(new Date()) + ".jpg";
			Log.d("Debug", filename);
			File file = new File(Environment.getExternalStorageDirectory(), filename);
			file.getParentFile().mkdirs();
			
			os = new FileOutputStream(file);
			
			// Written as JPEG at quality 100. The finally block closes the stream even when
			// compress or the open throws.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
			
			return Uri.fromFile(file);
		} finally {
			if (os != null) {
				os.close();
			}
		}
	}
	
	private void insertIntoGallery(Uri uri) {
		ContentValues values = new ContentValues();
		
		values.put(MediaStore.Images.Media.TITLE, uri.getLastPathSegment());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, uri.getLastPathSegment());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// DATA holds the path of the file just written, so the media store entry points to that
		// existing file.
		values.put(MediaStore.Images.Media.DATA, uri.getPath());
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		
		ContentResolver resolver = getContentResolver();
		resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	

	
	/**
	 * Implemented in the ARView library loaded by the static block.
	 */
	private native void nativeOnCreate();
	private native void nativeOnDestroy();
	private native void nativeStart();
	private native void nativeStop();
	private native void nativeCaptureFrame(byte[]data);
	private native void nativeOnTouch(int action, float x, float y);
	private native void nativeGLSetTextureMatrix(float[]mat);
	private native void nativeGLRender();

}
