/*
 * Binds a native feature-point detector. Target objects pass image data from raw resources to
 * native targets. An engine is created for one camera property; it registers targets and detects
 * them in images of exactly that size and format. detectTargets() maps each native result row back
 * to its Target through the core id and builds a pose matrix from it. Adjuster adds MeanFilter
 * smoothing on top.
 */
package jp.torrerix.ar;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.torrerix.io.IO;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.util.LibraryLoader;

/**
 * 登録した画像 (ターゲット) を特徴点で検出するエンジン
 */
@SuppressLint("UseSparseArrays")
public class FeaturePointsEngine implements Engine<Integer, FeaturePointsEngine.Result> {
	public static class Target {
		static {
			// A target may be built before any engine, so it loads the library itself.
			LibraryLoader.loadLibrary("torrerix");
		}
		
		/**
		 * Keeps own instance of the core native class.
		 */
		private long pointer;
		
		/**
		 * raw リソースの画像からターゲットを作る
		 */
		public Target(final Resources resources, final int id) {
			try {
				// The stream is closed whether or not reading or creating the target fails; an
				// IOException becomes a RuntimeException.
				final InputStream in = resources.openRawResource(id);
				try {
					this.create(IO.getByteArray(in));
				} finally {
					in.close();
				}
			} catch (IOException exception) {
				throw new RuntimeException(exception);
			}
		}
		
		private native void create(byte[] data);
		public native void setMinDetectionCount(int count);
		public native void setMatchingThreshold(double threshold);
		private native int getCoreId();
	}
	
	public static class Result extends Engine.Result<Integer> {
		private Target target;
		
		public Result(final Integer trackingId, final Matrix4x4 transformation, final CameraProperty cameraProperty, final Target target) {
			super(trackingId, transformation, cameraProperty);
			this.target = target;
		}
		
		public Target getTarget() {
			return this.target;
		}
	}
	
	public static class Adjuster extends Engine.Adjuster<Integer, FeaturePointsEngine.Result> {
		public Adjuster(final FilterFactory filterFactory) {
			super(filterFactory);
		}
		
		/**
		 * MeanFilter でならすアジャスターを作る
		 */
		public static FeaturePointsEngine.Adjuster createDefaultAdjuster() {
			// MeanFilter's maximum estimation time defaults to 0, so an unseen target is dropped
			// at the first call whose time is later than its last sighting.
			return new FeaturePointsEngine.Adjuster(new FilterFactory() {
				@Override
				public Filter createFilter() {
					return new MeanFilter();
				}
			});
		}
		
		@Override
		protected FeaturePointsEngine.Result createAdjustedResult(final FeaturePointsEngine.Result result, final Filter.Result filterResult) {
			// Only the pose comes from the filter; the tracking id, camera property and target
			// come from the raw result, which for a lost target is its last one.
			return new FeaturePointsEngine.Result(result.getTrackingId(), filterResult.getTransformation(), result.getCameraProperty(), result.getTarget());
		}
	}
	
	private long pointer;
	private CameraProperty cameraProperty;
	
	/**
	 * Resolves the core id reported by the native side to its Target.
	 */
	private Map<Integer, Target> coreIdToTargetMap = new HashMap<Integer, Target>();
	
	static {
		LibraryLoader.loadLibrary("torrerix");
	}
	
	public FeaturePointsEngine(final CameraProperty cameraProperty) {
		// キャメラ・パラメータを保存する
		
		this.cameraProperty = cameraProperty;
		
		// 内部オブジェクトを生成する
		
		// ネイティブ側のピクセルフォーマット番号に変換する
		final int format;
		// Maps the Java format to the native format number. YUV420 shares the number of LUMINANCE,
		// so only the leading Y plane is read.
		switch (cameraProperty.getFormat()) {
		case LUMINANCE: format = 0x01; break;
		case YUV422: format = 0x02; break;
		case RGB: format = 0x03; break;
		case BGRA: format = 0x04; break;
		case YUV420: format = 0x01; break;
		case RGBA: format = 0x14; break;
		default: format = 0xFF; break;
		}
		this.create(cameraProperty.getWidth(), cameraProperty.getHeight(), format, cameraProperty.getFovY());
	}
	
	/**
	 * Targets are not freed here: they may be shared with other engines.
	 */
	@Override
	protected void finalize() throws Throwable {
		// 内部オブジェクトを破棄する
		
		this.destroy();
		
		super.finalize();
	}
	
	public void addTarget(final Target target) {
		// Registered in the map before the native side gets it, so detection can resolve its core
		// id.
		this.coreIdToTargetMap.put(target.getCoreId(), target);
		this.addTarget(target.pointer);
	}
	
	public void removeTarget(final Target target) {
		this.removeTarget(target.pointer);
		// The reverse order of addTarget().
		this.coreIdToTargetMap.remove(target.getCoreId());
	}
	
	@Override
	public List<Result> detectTargets(final Image image) {
		// 入力画像が適切でない場合には，何も返さない
		
		if (image == null || image.getWidth() != this.cameraProperty.getWidth() || image.getHeight() != this.cameraProperty.getHeight() || image.getFormat() != this.cameraProperty.getFormat()) {
			return Collections.emptyList();
		}
		
		// 検出を実行し，結果のリストを生成して返す
		
		final List<Result> results = new ArrayList<Result>();
		for (final double[] result : this.detect(image.getBytes())) {
			// Index 0 is the core id, 1 the tracking id, 2 to 13 the first three matrix rows.
			final Target target = this.coreIdToTargetMap.get((int)result[0]);
			// A row whose core id has no registered target is skipped.
			if (target == null) continue;
			// The rows give only the upper 3x4 part; the last row is fixed at 0, 0, 0, 1.
			final Matrix4x4 transformation = new Matrix4x4(result[2], result[3], result[4], result[5], result[6], result[7], result[8], result[9], result[10], result[11], result[12], result[13], 0.0, 0.0, 0.0, 1.0);
			results.add(new Result((int)result[1], transformation, this.cameraProperty, target));
		}
		return Collections.unmodifiableList(results);
	}
	
	private native void create(final int width, final int height, final int format, final double fovY);
	private native void destroy();
	private native void addTarget(final long targetPointer);
	private native void removeTarget(final long targetPointer);
	private native double[][] detect(final byte[] pixelBytes);
}
