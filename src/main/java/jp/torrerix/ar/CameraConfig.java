/*
 * Holds camera preview settings. loadExternalConfig() may override the wanted size and the field
 * of view. applyConfig() then picks the nearest supported preview size, sets NV21 and
 * continuous-video focus when offered, and writes the chosen size and the camera's vertical angle
 * back into the public fields.
 */
package jp.torrerix.ar;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * カメラの設定 (プレビューサイズ，画角，前面カメラの選択)
 */
public class CameraConfig {
	private static final CameraConfig currentConfig = new CameraConfig();
	
	/** 希望のプレビューサイズ．applyConfig() の後は実際に設定したサイズ */
	public int width = 640;
	public int height = 480;
	
	/** 垂直画角 (度)．0 以下は不明 */
	public double fov = 0;
	
	public boolean useFrontCamera = false;
	
	/** 画角が設定ファイルで与えられたときは，カメラの値で上書きしない */
	private boolean fovConfigured = false;
	
	/**
	 * 共有の設定を返す
	 */
	public static CameraConfig getCurrentConfig() {
		return currentConfig;
	}
	
	/**
	 * Properties 形式の設定 (キー width, height, fov) を読み込む
	 */
	public void loadExternalConfig(InputStream in) throws IOException {
		Properties properties = new Properties();
		properties.load(in);
		// Keys left out keep the current value; a non-numeric value throws NumberFormatException.
		width = Integer.parseInt(properties.getProperty("width", String.valueOf(width)));
		height = Integer.parseInt(properties.getProperty("height", String.valueOf(height)));
		if (properties.getProperty("fov") != null) {
			fov = Double.parseDouble(properties.getProperty("fov"));
			fovConfigured = true;
		}
	}
	
	public boolean supportsSurfaceTexture() {
		return Build.VERSION.SDK_INT >= 11;
	}
	
	public boolean supportsCallbackBuffer() {
		return Build.VERSION.SDK_INT >= 8;
	}
	
	/**
	 * 希望に最も近いプレビューサイズを NV21 で設定し，実際のサイズと画角を書き戻す
	 */
	public void applyConfig(Camera camera) {
		Camera.Parameters params = camera.getParameters();
		Camera.Size best = null;
		for (Camera.Size size : params.getSupportedPreviewSizes()) {
			// Distance is |Δw| + |Δh|, and the strict < keeps the first of equal candidates.
			// Wanting 640x480, 720x480 (distance 80) beats 640x360 (distance 120).
			if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height) < Math.abs(best.width - width) + Math.abs(best.height - height)) {
				best = size;
			}
		}
		params.setPreviewSize(best.width, best.height);
		params.setPreviewFormat(ImageFormat.NV21);
		List<String> focusModes = params.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
		camera.setParameters(params);
		width = best.width;
		height = best.height;
		// A fov given in the file survives every later applyConfig().
		if (!fovConfigured) {
			try {
				fov = params.getVerticalViewAngle();
			} catch (RuntimeException e) {
				// 画角を返さないカメラ (値が無い) では不明とする
				fov = 0;
			}
		}
	}
	
	public void printConfig() {
		Log.d("Debug", "CameraConfig: " + width + "x" + height + " fov=" + fov + " front=" + useFrontCamera);
	}
}
