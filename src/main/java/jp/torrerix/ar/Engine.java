/*
 * Defines the detector contract: detectTargets() turns an image into results, each carrying a
 * tracking id, a pose matrix in vision camera axes and the camera property. Adjuster keeps one
 * Filter per tracking id across calls and replaces each pose with the filtered one. It keeps
 * reporting a target that went out of sight while its filter still gives an estimate, reusing that
 * target's last raw result for everything but the pose.
 */
package jp.torrerix.ar;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.torrerix.math.Matrix4x4;

/**
 * 画像から対象を検出するエンジン
 *
 * @param <K> 追跡 ID の型
 * @param <R> 検出結果の型
 */
public interface Engine<K, R extends Engine.Result<K>> {
	public static class Result<K> {
		/**
		 * Turns vision camera axes (x right, y down, z forward) into GL ones (x right, y up, z
		 * backward).
		 */
		static final Matrix4x4 VISION_TO_GL = new Matrix4x4(1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1);
		
		private K trackingId;
		private Matrix4x4 transformation;
		private CameraProperty cameraProperty;
		
		public Result(final K trackingId, final Matrix4x4 transformation, final CameraProperty cameraProperty) {
			this.trackingId = trackingId;
			this.transformation = transformation;
			this.cameraProperty = cameraProperty;
		}
		
		public K getTrackingId() {
			return this.trackingId;
		}
		
		/**
		 * 対象の座標系からキャメラ座標系 (x 右，y 下，z 前) への変換を返す
		 */
		public Matrix4x4 getTransformation() {
			return this.transformation;
		}
		
		public CameraProperty getCameraProperty() {
			return this.cameraProperty;
		}
		
		/**
		 * GL_MODELVIEW に読み込める列優先の変換行列を返す
		 */
		public float[] getGLTransformation() {
			// Premultiplying flips the y and z rows, so the pose maps target points into GL eye
			// space.
			return VISION_TO_GL.multiply(this.transformation).getGLMatrix();
		}
	}
	
	/**
	 * 追跡 ID ごとのフィルタで検出結果をならす
	 */
	public static abstract class Adjuster<K, R extends Engine.Result<K>> {
		private FilterFactory filterFactory;
		private Map<K, Filter> filters = new HashMap<K, Filter>();
		private Map<K, R> lastResults = new HashMap<K, R>();
		
		public Adjuster(final FilterFactory filterFactory) {
			this.filterFactory = filterFactory;
		}
		
		/**
		 * 結果をならして返す．見失った対象は，フィルタが推定を続ける間は推定値で返す．
		 */
		public List<R> adjustResults(final List<R> results) {
			// Seconds since boot, the time base the filters receive.
			final double time = SystemClock.elapsedRealtime() / 1e3;
			final List<R> adjustedResults = new ArrayList<R>();
			final Map<K, R> currentResults = new HashMap<K, R>();
			for (final R result : results) {
				Filter filter = this.filters.get(result.getTrackingId());
				if (filter == null) {
					filter = this.filterFactory.createFilter();
					// Filters are created the first time a tracking id appears.
					this.filters.put(result.getTrackingId(), filter);
				}
				currentResults.put(result.getTrackingId(), result);
				adjustedResults.add(this.createAdjustedResult(result, filter.update(result.getTransformation(), time)));
			}
			for (final Iterator<Map.Entry<K, Filter>> iterator = this.filters.entrySet().iterator(); iterator.hasNext(); ) {
				final Map.Entry<K, Filter> entry = iterator.next();
				// Ids seen in this call were already updated above.
				if (currentResults.containsKey(entry.getKey())) continue;
				final Filter.Result estimation = entry.getValue().estimate(time);
				if (estimation == null) {
					// A filter that can no longer estimate is dropped together with its last
					// result, so a later sighting starts a fresh filter.
					iterator.remove();
					this.lastResults.remove(entry.getKey());
				} else {
					adjustedResults.add(this.createAdjustedResult(this.lastResults.get(entry.getKey()), estimation));
				}
			}
			// Stored only after the loop, so the estimate branch uses a result from an earlier
			// call. If an id repeats within one list, both results update the same filter and the
			// later one is kept.
			this.lastResults.putAll(currentResults);
			return Collections.unmodifiableList(adjustedResults);
		}
		
		protected abstract R createAdjustedResult(final R result, final Filter.Result filterResult);
	}
	
	/**
	 * 画像から対象を検出する
	 */
	List<R> detectTargets(final Image image);
}
