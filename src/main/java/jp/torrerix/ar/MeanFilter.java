/*
 * Keeps the last five observed poses. update() appends one and returns their average, and
 * estimate() returns the same average while the time since the last observation stays within
 * maxEstimationTime.
 */
package jp.torrerix.ar;

import java.util.LinkedList;

import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Vector3;

/**
 * 直近の観測の平均を返すフィルタ．平行移動は平均し，回転は平均してから正規直交化する．
 */
public class MeanFilter implements Filter {
	private static final int WINDOW_SIZE = 5;
	
	private LinkedList<Matrix4x4> observations = new LinkedList<Matrix4x4>();
	private double lastObservationTime;
	/**
	 * 0 by default, so estimate() returns null as soon as time has moved past the last
	 * observation.
	 */
	private double maxEstimationTime = 0;
	
	/**
	 * 最後の観測から推定を続ける時間 (秒) を設定する
	 */
	public void setMaxEstimationTime(final double maxEstimationTime) {
		this.maxEstimationTime = maxEstimationTime;
	}
	
	@Override
	public Result update(final Matrix4x4 observation, final double time) {
		this.observations.addLast(observation);
		if (this.observations.size() > WINDOW_SIZE) this.observations.removeFirst();
		this.lastObservationTime = time;
		return new Result(this.getMean());
	}
	
	@Override
	public Result estimate(final double time) {
		if (this.observations.isEmpty() || time - this.lastObservationTime > this.maxEstimationTime) return null;
		return new Result(this.getMean());
	}
	
	private Matrix4x4 getMean() {
		final double[] sum = new double[12];
		for (final Matrix4x4 observation : this.observations) {
			for (int i = 0; i < sum.length; i++) {
				// Only the top three rows are summed: index i is row i/4, column i%4.
				sum[i] += observation.get(i / 4, i % 4);
			}
		}
		final int n = this.observations.size();
		// Gram-Schmidt on the summed x and y axes; z is their cross product.
		final Vector3 x = new Vector3(sum[0], sum[4], sum[8]);
		// The axes need no division by n, since normalizing removes the scale.
		x.multiply(1 / Math.sqrt(x.getDotProduct(x)), x);
		final Vector3 y = new Vector3(sum[1], sum[5], sum[9]);
		// Removes y's component along x, so the two axes are perpendicular.
		y.subtract(x.multiply(x.getDotProduct(y), new Vector3()), y);
		y.multiply(1 / Math.sqrt(y.getDotProduct(y)), y);
		final Vector3 z = x.getCrossProduct(y);
		// Translation is the plain average: x translations 1, 2 and 3 give 6/3 = 2.
		return new Matrix4x4(x.x, y.x, z.x, sum[3] / n, x.y, y.y, z.y, sum[7] / n, x.z, y.z, z.z, sum[11] / n, 0, 0, 0, 1);
	}
}
