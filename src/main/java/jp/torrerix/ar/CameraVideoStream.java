/*
 * Wraps one Android camera as a video source. The constructor opens it briefly to learn the
 * preview size and angle, and start() reopens it and streams preview frames into two reusable
 * buffers. onPreviewFrame() copies each frame into an Image for the listener, then returns the
 * buffer to the camera. stop() must follow start(), since it releases the camera that start()
 * opened.
 */
package jp.torrerix.ar;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.Arrays;

/**
 * カメラのプレビュー (NV21) を YUV420 の画像として届ける映像源
 */
public class CameraVideoStream implements VideoStream, Camera.PreviewCallback {
	private int cameraId;
	private CameraConfig config = new CameraConfig();
	private CameraProperty cameraProperty;
	private Camera camera;
	private SurfaceTexture previewTexture;
	private Listener listener;
	
	private CameraVideoStream(int cameraId) {
		this.cameraId = cameraId;
		// プレビューサイズと画角を start() の前に知るため，一度開いて設定する
		Camera camera = Camera.open(cameraId);
		try {
			config.applyConfig(camera);
		} finally {
			camera.release();
		}
		// A camera that reports no angle gets 45 degrees.
		cameraProperty = new CameraProperty(config.width, config.height, CameraProperty.Format.YUV420, config.fov > 0 ? config.fov : 45);
	}
	
	/**
	 * 背面カメラの映像源を作る．背面カメラが無ければ null．
	 */
	public static CameraVideoStream createRearCameraVideoStream(Context context) {
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return new CameraVideoStream(i);
			}
		}
		return null;
	}
	
	public CameraProperty getCameraProperty() {
		return cameraProperty;
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	public void start() {
		camera = Camera.open(cameraId);
		config.applyConfig(camera);
		// プレビューには出力先が要る．表示はしないので GL に結び付けないテクスチャに流す
		previewTexture = new SurfaceTexture(0);
		try {
			camera.setPreviewTexture(previewTexture);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		camera.setPreviewCallbackWithBuffer(this);
		// Two buffers let the camera fill one while the other is in onPreviewFrame. Each is w·h·2
		// bytes, more than NV21's w·h·3/2: 614400 against 460800 at 640x480.
		for (int i = 0; i < 2; i++) {
			camera.addCallbackBuffer(new byte[config.width * config.height * 2]);
		}
		camera.startPreview();
	}
	
	public void stop() {
		camera.setPreviewCallbackWithBuffer(null);
		camera.stopPreview();
		camera.release();
		camera = null;
		previewTexture.release();
		previewTexture = null;
	}
	
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (listener != null) {
			// バッファはカメラに戻して再利用されるので，NV21 の分 (w·h·3/2) を複製して渡す
			int width = cameraProperty.getWidth(), height = cameraProperty.getHeight();
			listener.didReceiveImage(new Image(width, height, CameraProperty.Format.YUV420, Arrays.copyOf(data, width * height * 3 / 2)));
		}
		// Without this the camera would have no buffer to fill after two frames.
		camera.addCallbackBuffer(data);
	}
}
