/*
 * Abstract engine whose native tracker finds rectangles in camera frames, with subclasses deciding
 * what each one is. The constructor creates the native object from the camera size, format code
 * and vertical field of view, and finalize destroys it. detectTargets rejects frames that don't
 * match the camera, then calls track. It turns each 22-value row into a class, an id, a pose
 * matrix and the four image corners, and passes them to the subclass's createResult.
 * callClassifyRect has no Java caller here. It runs the subclass's classifyRect on four corner
 * points and flattens the answer into doubles.
 */
package jp.torrerix.ar;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Quad2;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;
import jp.torrerix.util.LibraryLoader;

public abstract class RectEngine<R extends RectEngine.Result> implements Engine<Integer, R> {
	/**
	 * Always holds exactly four vertices.
	 */
	public static class ClassificationResult {
		private int rectClass;
		private int numberOfRotations;
		private float confidence;
		private Vector3[] verticesInRectCoords;
		
		public ClassificationResult(final int rectClass, final int numberOfRotations, final float confidence, final Vector3[] verticesInRectCoords) {
			this.rectClass = rectClass;
			this.numberOfRotations = numberOfRotations;
			this.confidence = confidence;
			this.verticesInRectCoords = new Vector3[4];
			if (verticesInRectCoords == null) {
				// All four slots share one Vector3 instance.
				Arrays.fill(this.verticesInRectCoords, new Vector3());
			} else {
				// An array of three vertices, for example, is rejected here.
				if (verticesInRectCoords.length != this.verticesInRectCoords.length) throw new IllegalArgumentException("Illegal number of vertices: " + verticesInRectCoords.length);
				// Only the array is new; the Vector3 objects are shared with the caller.
				System.arraycopy(verticesInRectCoords, 0, this.verticesInRectCoords, 0, this.verticesInRectCoords.length);
			}
		}
		
		public int getRectClass() {
			return this.rectClass;
		}
		
		public int getNumberOfRotations() {
			return this.numberOfRotations;
		}
		
		public float getConfidence() {
			return this.confidence;
		}
		
		/**
		 * Returns the internal array itself, so changes to it change this result.
		 */
		public Vector3[] getVerticesInRectCoords() {
			return this.verticesInRectCoords;
		}
	}
	
	public static class Result extends Engine.Result<Integer> {
		private Quad2 rawRectInImage;
		
		public Result(final Integer rectId, final Matrix4x4 transformation, final CameraProperty cameraProperty, final Quad2 rawRectInImage) {
			super(rectId, transformation, cameraProperty);
			this.rawRectInImage = rawRectInImage;
		}
		
		public Quad2 getRawRectInImage() {
			return this.rawRectInImage;
		}
	}
	
	public static enum DetectionMode {
		BLACK,
		WHITE,
		BLACK_EDGE,
		WHITE_EDGE,
		EDGE,
	}
	
	/**
	 * Neither pointer field is read or written by Java code in this class.
	 */
	private long pointer;
	private long dummyTargetPointer;
	private CameraProperty cameraProperty;
	
	private DetectionMode detectionMode;
	
	static {
		LibraryLoader.loadLibrary("torrerix");
	}
	
	public RectEngine(final CameraProperty cameraProperty) {
		// キャメラ・パラメータを保存する
		
		this.cameraProperty = cameraProperty;
		
		// 内部オブジェクトを生成する
		
		// ネイティブ側のピクセルフォーマット番号に変換する
		final int format;
		// Same format codes as LargeScaleVisualRecognizer uses.
		switch (cameraProperty.getFormat()) {
		case LUMINANCE: format = 0x01; break;
		case YUV422: format = 0x02; break;
		case RGB: format = 0x03; break;
		case BGRA: format = 0x04; break;
		case YUV420: format = 0x01; break;
		case RGBA: format = 0x14; break;
		default: format = 0xFF; break;
		}
		this.create(this.cameraProperty.getWidth(), this.cameraProperty.getHeight(), format, this.cameraProperty.getFovY());
	}
	
	@Override
	protected void finalize() throws Throwable {
		// 内部オブジェクトを破棄する
		
		this.destroy();
		
		super.finalize();
	}
	
	@Override
	public List<R> detectTargets(final Image image) {
		// 入力画像が適切でない場合には，何も返さない
		
		if (image == null || image.getWidth() != this.cameraProperty.getWidth() || image.getHeight() != this.cameraProperty.getHeight() || image.getFormat() != this.cameraProperty.getFormat()) {
			// Mismatched or null frames return an empty list without calling native code.
			return Collections.emptyList();
		}
		
		// 検出を実行し，結果のリストを生成して返す
		
		final List<R> results = new ArrayList<R>();
		for (final double[] result : this.track(image)) {
			// Row layout: [0] class, [1] id, both truncated from double by the casts.
			final int rectClass = (int)result[0];
			final int rectId = (int)result[1];
			// Indices 2 to 13 fill the first twelve constructor arguments; the last four are fixed
			// at 0, 0, 0, 1.
			final Matrix4x4 transformation = new Matrix4x4(result[2], result[3], result[4], result[5], result[6], result[7], result[8], result[9], result[10], result[11], result[12], result[13], 0.0, 0.0, 0.0, 1.0);
			// Indices 14 to 21 are x, y pairs for the four corners in image coordinates.
			final Quad2 rawRectInImage = new Quad2(new Vector2(result[14], result[15]), new Vector2(result[16], result[17]), new Vector2(result[18], result[19]), new Vector2(result[20], result[21]));
			// The subclass builds R, so it decides how rectClass is used.
			results.add(this.createResult(rectId, transformation, this.cameraProperty, rawRectInImage, rectClass));
		}
		return Collections.unmodifiableList(results);
	}
	
	public native DetectionMode getDetectionMode();
	
	public native int getDetectionThreshold();
	
	public native void setDetectionMode(final DetectionMode detectionMode);
	
	public native void setDetectionThreshold(final int detectionThreshold);
	
	/**
	 * Returns 15 doubles: class, confidence, rotations, then x, y, z of each vertex. Class 2,
	 * confidence 0.5f and one rotation give {2.0, 0.5, 1.0, ...}.
	 */
	private double[] callClassifyRect(final Image image, final double x0, final double y0, final double x1, final double y1, final double x2, final double y2, final double x3, final double y3) {
		try {
			final ClassificationResult result = this.classifyRect(image, new Quad2(new Vector2(x0, y0), new Vector2(x1, y1), new Vector2(x2, y2), new Vector2(x3, y3)));
			final Vector3[] vertices = result.getVerticesInRectCoords();
			return new double[] {
				result.getRectClass(),
				result.getConfidence(),
				result.getNumberOfRotations(),
				vertices[0].x, vertices[0].y, vertices[0].z,
				vertices[1].x, vertices[1].y, vertices[1].z,
				vertices[2].x, vertices[2].y, vertices[2].z,
				vertices[3].x, vertices[3].y, vertices[3].z,
			};
		} catch (Throwable exception) {
			// Any Throwable, including a NullPointerException from a null classifyRect result, is
			// logged and then rethrown wrapped in RuntimeException.
			Log.e(RectEngine.class.getName(), "Exception thrown in RectEngine#callClassifyRect(...) called from JNI.", exception);
			throw new RuntimeException(exception);
		}
	}
	
	/**
	 * Must return a non-null result; its four vertices are read directly.
	 */
	protected abstract ClassificationResult classifyRect(final Image image, final Quad2 rect);
	
	protected abstract R createResult(final Integer rectId, final Matrix4x4 transformation, final CameraProperty cameraProperty, final Quad2 rawRectInImage, final int rectClass);
	
	private native void create(final int width, final int height, final int format, final double fovY);
	private native void destroy();
	
	/**
	 * Takes the Image object itself rather than its bytes, and returns one double row per detected
	 * rectangle.
	 */
	private native double[][] track(final Image image);
}
