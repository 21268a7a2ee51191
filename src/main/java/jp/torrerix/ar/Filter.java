package jp.torrerix.ar;

import jp.torrerix.math.Matrix4x4;

/**
 * 1 つの対象の変換を時間に沿ってならすフィルタ
 */
public interface Filter {
	public static class Result {
		private Matrix4x4 transformation;
		
		public Result(final Matrix4x4 transformation) {
			this.transformation = transformation;
		}
		
		public Matrix4x4 getTransformation() {
			return this.transformation;
		}
	}
	
	/**
	 * 観測した変換を加えて推定値を返す
	 *
	 * @param time 時刻 (秒)
	 */
	Result update(final Matrix4x4 observation, final double time);
	
	/**
	 * 観測がないときの推定値を返す．推定できなくなったら null．
	 *
	 * @param time 時刻 (秒)
	 */
	Result estimate(final double time);
}
