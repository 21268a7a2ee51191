/*
 * Opens a camera and sends its preview either to a SurfaceView created here or to a SurfaceTexture
 * supplied later, forwarding each frame to a Callback. The preview begins only once start() has
 * set started and a surface is ready. Whichever of the two comes second calls startWithSurface,
 * which sets running and reports onCaptureStart. stop() clears started, detaches the callbacks and
 * releases the camera, and destroying the surface does the same. Settings come from CameraConfig,
 * optionally overridden by the asset android_camera.conf.
 */
package jp.torrerix.ar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;

/**
 * カメラデバイスを初期化してキャプチャー開始。 APIレベルに応じた処理を内包。コンフィギュレーションもこちらに。
 */
public class CameraManager implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * A fixed ring of byte arrays. The index starts at -1, so with two buffers nextBuffer returns
	 * 0, 1, 0, 1 and so on.
	 */
	class PreviewBuffer {
		int bufferIndex = -1;
		byte[][] buffers;

		PreviewBuffer(int width, int height, int bpp, int numBuffers) {
			// Each buffer holds width*height*bpp bytes. For example, 640x480 at 2 bytes per pixel
			// gives 614400 bytes.
			buffers = new byte[numBuffers][width * height * bpp];
		}

		byte[] nextBuffer() {
			bufferIndex = (bufferIndex + 1) % buffers.length;
			return buffers[bufferIndex];
		}

		int bufferNum() {
			return buffers.length;
		}
	}

	// キャプチャーイベントの通知先
	public interface Callback {
		void onCaptureStart(CameraManager cameraManager, CameraConfig config);

		void onCaptureFrame(CameraManager cameraManager, byte[] bytes);

		void onCaptureStop(CameraManager cameraManager);
	}

	private SurfaceView surfaceView;
	private SurfaceTexture surfaceTexture;
	private Callback callback;
	private CameraConfig config;

	private Camera cameraDevice;
	private boolean running;
	private boolean surfaceReady;
	private boolean started;

	private PreviewBuffer previewBuffer;

	public CameraConfig getCameraConfig() {
		return config;
	}

	public Camera getDeviceCamera() {
		return cameraDevice;
	}

	public CameraManager(Activity activity, Callback callback) {
		this.callback = callback;

		// コンフィギュレーション
		config = CameraConfig.getCurrentConfig();
		try {
			InputStream istrm = activity.getAssets().open(
					"android_camera.conf");
			config.loadExternalConfig(istrm);
		} catch (Exception e) {
			// 設定ファイルが無い場合は既定値のまま
		}

		// The SurfaceView exists only on this path. The activity uses a null getSurfaceView() to
		// decide whether to create a texture instead.
		if (!config.supportsSurfaceTexture()) {
			surfaceView = new SurfaceView(activity);
			surfaceView.getHolder().addCallback(this);
			surfaceView.getHolder().setType(
					SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		running = false;
		cameraDevice = null;
	}

	public void setSurfaceTexture(SurfaceTexture surface) {
		// If start() was already requested, the preview begins now. startWithSurface takes the
		// lock itself.
		surfaceTexture = surface;
		if (surface != null) {
			surfaceReady = true;
			if (started) {
				startWithSurface();
			}
		}
	}

	public SurfaceView getSurfaceView() {
		return surfaceView;
	}

	public boolean isRunning() {
		return running;
	}

	public void start() {
		synchronized (this) {
			// 既に開始済みの場合は無視
			if (running) {
				return;
			}

			// A camera that was opened by an earlier start() but is still waiting for a surface is
			// kept and not reopened.
			if (cameraDevice == null) {
				try {
					Camera.CameraInfo camInfo = null;
					if (config.useFrontCamera) {
						// If no front-facing camera is found, index 0 is opened and the log shows
						// facing -1.
						int pickedIndex = 0;
						for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
							Camera.CameraInfo ci = new Camera.CameraInfo();
							Camera.getCameraInfo(i, ci);
							if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
								pickedIndex = i;
								camInfo = ci;
								break;
							}
						}
						cameraDevice = Camera.open(pickedIndex);
						Log.d("Debug", "[" + pickedIndex + "]>>"
								+ cameraDevice + "(front="
								+ (camInfo != null ? camInfo.facing : -1)
								+ ")");
					} else {
						cameraDevice = Camera.open(0);
					}
					config.applyConfig(cameraDevice);
				} catch (Exception e) {
					// A camera that opened but could not be configured is released, so later
					// opens do not find it locked.
					if (cameraDevice != null) {
						cameraDevice.release();
					}
					cameraDevice = null;
					Log.d("Debug", ">>>>>>>>>>>>>>>>> Failed to select camera!");
					return;
				}
			}

			config.printConfig();
			started = true;

			// If no surface is ready yet, this returns without starting. surfaceChanged or
			// setSurfaceTexture resumes it later.
			startWithSurface();
		}
	}

	public void stop() {
		synchronized (this) {
			started = false;

			if (cameraDevice == null) {
				return;
			}

			// The camera was opened but the preview never began, so it is released without calling
			// onCaptureStop.
			if (!running) {
				cameraDevice.release();
				cameraDevice = null;
			} else {
				if (config.supportsCallbackBuffer()) {
					// The frame callback is detached first, so no frame is delivered after running
					// is cleared. onCaptureStop runs before the camera is released.
					cameraDevice.setPreviewCallbackWithBuffer(null);
				} else {
					cameraDevice.setPreviewCallback(null);
				}
				running = false;
				cameraDevice.stopPreview();
				callback.onCaptureStop(this);
				cameraDevice.release();
				cameraDevice = null;
			}
		}
	}

	@SuppressLint("NewApi")
	private void startWithSurface() {
		synchronized (this) {
			// カメラとサーフェスイメージが両方来るまでスタートしない
			if (!surfaceReady || running) {
				return;
			}

			try {
				if (surfaceView != null) {
					cameraDevice.setPreviewDisplay(surfaceView.getHolder());
				} else if (surfaceTexture != null) {
					cameraDevice.setPreviewTexture(surfaceTexture);
				}
			} catch (IOException e) {
				Log.d("Debug", "" + e);
				return;
			}

			if (config.supportsCallbackBuffer()) {
				cameraDevice.setPreviewCallbackWithBuffer(this);
				// Two buffers are queued. Each one is handed back in onPreviewFrame after the
				// callback returns, so a callback must not keep the array, because the array is
				// reused.
				previewBuffer = new PreviewBuffer(config.width, config.height,
						2, 2);
				for (int i = 0; i < previewBuffer.bufferNum(); i++) {
					cameraDevice.addCallbackBuffer(previewBuffer.nextBuffer());
				}
				Log.d("Debug", ">>>>>>>>>>> Camera#start(2.2)");
			} else {
				cameraDevice.setPreviewCallback(this);
				Log.d("Debug", ">>>>>>>>>>> Camera#start(2.1)");
			}

			cameraDevice.startPreview();
			running = true;
			if (callback != null) {
				callback.onCaptureStart(this, config);
			}
		}
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		if (callback != null) {
			callback.onCaptureFrame(this, data);
		}

		if (config.supportsCallbackBuffer()) {
			// Requeues the same array for another frame. Without this, the camera runs out of
			// buffers and stops delivering frames.
			camera.addCallbackBuffer(data);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		synchronized (this) {
			// The first positive size marks the surface as ready, and later size changes are
			// ignored until surfaceDestroyed clears the flag.
			if (!surfaceReady) {
				if (width > 0 && height > 0) {
					surfaceReady = true;
					if (started) {
						startWithSurface();
					}
				}
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {

	}

	/**
	 * The surface is no longer ready, so a later start() waits for surfaceChanged again.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		// stop() also clears started, so a new start() call is needed before the preview can
		// resume.
		stop();
	}

}
