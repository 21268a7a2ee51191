/*
 * Wraps a native recognizer that matches camera frames against database files and reports target
 * ids with confidence and tag. The static block loads the native library before any instance
 * exists. The constructor turns the camera's pixel format into an integer code and creates the
 * native object. addDatabase hands over absolute file paths, and finalize destroys the native
 * object. recognize checks each frame against the camera settings, passes its bytes to native code
 * and copies every returned row into an unmodifiable list of Result.
 */
package jp.torrerix.ar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.torrerix.util.LibraryLoader;

public class LargeScaleVisualRecognizer {
	/**
	 * Only holds the file; addDatabase reads its absolute path and never keeps the Database
	 * itself.
	 */
	public static class Database {
		private File file;
		
		public Database(final File file) {
			this.file = file;
		}
	}
	
	public static class Result {
		private int targetId;
		private double confidence;
		private String tag;
		
		public Result(final int targetId, final double confidence, final String tag) {
			this.targetId = targetId;
			this.confidence = confidence;
			this.tag = tag;
		}
		
		public int getTargetId() {
			return targetId;
		}
		
		public double getConfidence() {
			return confidence;
		}
		
		public String getTag() {
			return tag;
		}
	}
	
	/**
	 * No Java code in this class reads or writes this field.
	 */
	private long pointer;
	private CameraProperty cameraProperty;
	
	static {
		LibraryLoader.loadLibrary("torrerix");
	}
	
	public LargeScaleVisualRecognizer(final CameraProperty cameraProperty) {
		// キャメラ・パラメータを保存する
		
		this.cameraProperty = cameraProperty;
		
		// 内部オブジェクトを生成する
		
		// ネイティブ側のピクセルフォーマット番号に変換する
		final int format;
		// Maps each known format to the code create expects; any other format gets 0xFF.
		switch (cameraProperty.getFormat()) {
		case LUMINANCE: format = 0x01; break;
		case YUV422: format = 0x02; break;
		case RGB: format = 0x03; break;
		case BGRA: format = 0x04; break;
		case YUV420: format = 0x01; break;
		case RGBA: format = 0x14; break;
		default: format = 0xFF; break;
		}
		this.create(cameraProperty.getWidth(), cameraProperty.getHeight(), format);
	}
	
	/**
	 * This is the only call to destroy in the class, so the native object lives until the garbage
	 * collector finalizes this instance.
	 */
	@Override
	protected void finalize() throws Throwable {
		// 内部オブジェクトを破棄する
		
		this.destroy();
		
		super.finalize();
	}
	
	public CameraProperty getCameraProperty() {
		return this.cameraProperty;
	}
	
	public double getGaussianSize() {
		throw new RuntimeException("It has not been implemented yet.");
	}
	
	public void addDatabase(final Database database) {
		final boolean result = this.addDatabase(database.file.getAbsolutePath());
		// A false return from native code becomes an exception, so callers never see a silent
		// failure.
		if (!result) throw new UnsupportedOperationException("Failed to add a database to the large-scale visual recognizer.");
	}
	
	public List<Result> recognize(final Image image) {
		// 入力画像が適切でない場合には，何も返さない
		
		if (image == null || image.getWidth() != this.cameraProperty.getWidth() || image.getHeight() != this.cameraProperty.getHeight() || image.getFormat() != this.cameraProperty.getFormat()) {
			// With a 640x480 camera and a 320x240 frame this returns at once and native code is
			// not called.
			return Collections.emptyList();
		}
		
		// 検出を実行し，結果のリストを生成して返す
		
		final List<Result> results = new ArrayList<Result>();
		// Each row must hold an Integer, a Double and a String in that order, or the casts throw
		// ClassCastException.
		for (final Object[] result : this.recognize(image.getBytes())) {
			final int targetId = (int)result[0];
			final double confidence = (double)result[1];
			final String tag = (String)result[2];
			results.add(new Result(targetId, confidence, tag));
		}
		return Collections.unmodifiableList(results);
	}
	
	public native double getDetectionRate();
	public native void setDetectionRate(final double detectionRate);
	
	public native void setGaussianSize(final double size);
	
	private native void create(final int width, final int height, final int format);
	private native void destroy();
	
	private native boolean addDatabase(final String databaseFilePath);
	
	private native Object[][] recognize(final byte[] pixelBytes);
}
