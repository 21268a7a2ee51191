/*
 * Static helpers treat a 2D vector as a two-element double array, writing into an optional dest
 * and returning it. Length, distance, angle and normalization treat tiny squared magnitudes as
 * zero using a tolerance. A synchronized last-in first-out pool of scratch vectors lets a caller
 * write a result over an input it still reads. Callers such as Matrix2x2.multiplyByVector draw a
 * vector through getResultVector and return it through applyResultVector.
 */
package jp.torrerix.bocar.math;

import java.util.ArrayList;
import java.util.List;

public class Vector2 {

	private Vector2() {}

	/**
	 * This is a length tolerance. Methods that accept a length tolerance square it before
	 * comparing it with a squared magnitude.
	 */
	public static final double DEFAULT_TOLERANCE = 1e-10;
	/**
	 * This squared value, 1e-20, is passed directly to the methods that compare squared
	 * quantities.
	 */
	public static final double DEFAULT_SQUARE_TOLERANCE = DEFAULT_TOLERANCE * DEFAULT_TOLERANCE;

	public static final int SIZE = 2;

	/**
	 * The list is touched only by the two synchronized methods below, so every access holds the
	 * class lock.
	 */
	private static final List<double[]> TEMPORARY_VECTORS = new ArrayList<double[]>();

	/**
	 * 一時的なベクトルを取得する。
	 *
	 * 取得したベクトルは使用後に#{@link Vector2#pushTemporaryVector(double[])}で破棄すること。
	 *
	 * @return 一時的なベクトル
	 */
	public synchronized static double[] popTemporaryVector() {
		// A recycled vector keeps its old values, so callers must overwrite both elements.
		return TEMPORARY_VECTORS.size() > 0 ? TEMPORARY_VECTORS.remove(TEMPORARY_VECTORS.size() - 1)
				: createVector();
	}

	/**
	 * 利用の終わった一時的なベクトルを破棄する。
	 *
	 * @param vector 利用の終わった一時的なベクトル
	 */
	public synchronized static void pushTemporaryVector(final double[] vector) {
		TEMPORARY_VECTORS.add(vector);
	}

	/**
	 * 結果用のベクトルを取得する。
	 *
	 * ベクトル同士の計算メソッドで使用する。 V == destの場合には一時的なベクトルを、それ以外の場合はdestをそのまま取得する。
	 *
	 * @param v 計算用のベクトル
	 * @param dest 計算結果のベクトル
	 * @return 結果結果のベクトル
	 */
	static double[] getResultVector(final double[] v, final double[] dest) {
		return (v == dest) ? popTemporaryVector() : dest;
	}

	/**
	 * 結果用のベクトルを取得する。
	 *
	 * ベクトル同士の計算メソッドで使用する。
	 * V1 == destまたはV2 == destの場合には一時的なベクトルを、それ以外の場合はdestをそのまま取得する。
	 *
	 * @param v1 計算用のベクトル
	 * @param v2 計算用のベクトル
	 * @param dest 計算結果のベクトル
	 * @return 結果結果のベクトル
	 */
	static double[] getResultVector(final double[] v1, final double[] v2, final double[] dest) {
		return (v1 == dest) || (v2 == dest) ? popTemporaryVector() : dest;
	}

	/**
	 * 結果用のベクトルをdestに適用する。
	 *
	 * 一時的なベクトルの場合にのみdestへの復写と開放が行われる。
	 * @param result 結果用のベクトル
	 * @param dest 結果を書き込むベクトル
	 */
	static void applyResultVector(final double[] result, final double[] dest) {
		// If dest was used directly, nothing is copied or pushed, so the caller's array never
		// enters the pool.
		if (dest != result) {
			copy(result, dest);
			pushTemporaryVector(result);
		}
	}

	public static double[] createVector() {
		return new double[SIZE];
	}

	public static double[] copy(final double[] v) {
		return copy(v, createVector());
	}

	public static double[] copy(final double[] v, final double[] dest) {
		System.arraycopy(v, 0, dest, 0, SIZE);
		return dest;
	}

	public static double[] getVector(final double x, final double y) {
		return getVector(x, y, createVector());
	}

	public static double[] getVector(final double x, final double y, final double[] dest) {
		dest[0] = x;
		dest[1] = y;
		return dest;
	}

	public static double[] add(final double[] a, final double[] b, final double[] dest) {
		dest[0] = a[0] + b[0];
		dest[1] = a[1] + b[1];
		return dest;
	}

	public static double[] add(final double[] a, final double[] b) {
		return add(a, b, createVector());
	}

	public static double[] subtract(final double[] a, final double[] b, final double[] dest) {
		dest[0] = a[0] - b[0];
		dest[1] = a[1] - b[1];
		return dest;
	}

	public static double[] subtract(final double[] a, final double[] b) {
		return subtract(a, b, createVector());
	}

	public static double[] multiply(final double[] a, final double k, final double[] dest) {
		dest[0] = a[0] * k;
		dest[1] = a[1] * k;
		return dest;
	}

	public static double[] multiply(final double[] a, final double k) {
		return multiply(a, k, createVector());
	}

	/**
	 * This tolerance is already squared and the test is inclusive. For example, a = (1e-11, 0)
	 * gives 1e-22 ≤ 1e-20, so the method returns 0.
	 */
	public static double getSquareLength(final double[] a, final double tolerance) {
		double squareLength = a[0] * a[0] + a[1] * a[1];
		if (squareLength <= tolerance) {
			squareLength = 0;
		}
		return squareLength;
	}

	public static double getSquareLength(final double[] a) {
		return getSquareLength(a, DEFAULT_SQUARE_TOLERANCE);
	}

	public static double getLength(final double[] a, final double tolerance) {
		// The length tolerance is squared so that getSquareLength compares like with like. A
		// snapped length is exactly 0.0, which callers test with ==.
		return Math.sqrt(getSquareLength(a, tolerance * tolerance));
	}

	public static double getLength(final double[] a) {
		return getLength(a, DEFAULT_TOLERANCE);
	}

	public static double getSquareDistance(final double[] a, final double[] b, final double tolerance) {
		double x = a[0] - b[0];
		double y = a[1] - b[1];
		double squareDistance = x * x + y * y;
		// As with getSquareLength, the tolerance here is already squared and the comparison is
		// inclusive.
		if (squareDistance <= tolerance) {
			squareDistance = 0;
		}
		return squareDistance;
	}

	public static double getSquareDistance(final double[] a, final double[] b) {
		return getSquareDistance(a, b, DEFAULT_SQUARE_TOLERANCE);
	}

	public static double getDistance(final double[] a, final double[] b, final double tolerance) {
		return Math.sqrt(getSquareDistance(a, b, tolerance * tolerance));
	}

	public static double getDistance(final double[] a, final double[] b) {
		return getDistance(a, b, DEFAULT_TOLERANCE);
	}

	public static double getInnerProduct(final double[] a, final double[] b) {
		return a[0] * b[0] + a[1] * b[1];
	}

	public static double getCosineOfAngleBetween(final double[] a, final double[] b, final double tolerance) throws ArithmeticException {
		// The length tolerance is squared for both checks, and zero-length vectors are rejected
		// before any division. Taking one sqrt of the product of squared lengths avoids computing
		// two lengths.
		final double squareLengthA = getSquareLength(a, tolerance * tolerance);
		if (squareLengthA == 0) {
			throw new ArithmeticException("The length of the vector a is 0.");
		}
		final double squareLengthB = getSquareLength(b, tolerance * tolerance);
		if (squareLengthB == 0) {
			throw new ArithmeticException("The length of the vector b is 0.");
		}

		return getInnerProduct(a, b) / Math.sqrt(squareLengthA * squareLengthB);
	}

	public static double getCosineOfAngleBetween(final double[] a, final double[] b) throws ArithmeticException {
		return getCosineOfAngleBetween(a, b, DEFAULT_TOLERANCE);
	}

	public static double getAngleBetween(final double[] a, final double[] b, final double tolerance) throws ArithmeticException {
		final double cosValue = getCosineOfAngleBetween(a, b, tolerance);
		// Rounding can push the cosine just past ±1, where Math.acos returns NaN. Those cases map
		// to pi or 0, so the result stays within [0, pi].
		return cosValue <= -1.0 ? Math.PI : (cosValue >= 1.0 ? 0.0 : Math.acos(cosValue));
	}

	public static double getAngleBetween(final double[] a, final double[] b) throws ArithmeticException {
		return getAngleBetween(a, b, DEFAULT_TOLERANCE);
	}

	public static double[] getUnitVector(final double[] a, final double tolerance, final double[] dest) throws ArithmeticException {
		// For example, (3, 4) has length 5 and becomes (0.6, 0.8). dest may be a, because scaling
		// reads each element only at its own index.
		final double length = getLength(a, tolerance);
		if (length == 0) {
			throw new ArithmeticException("The length of the vector is 0.");
		}
		return multiply(a, 1.0 / length, dest);
	}

	public static double[] getUnitVector(final double[] a, final double tolerance) throws ArithmeticException {
		return getUnitVector(a, tolerance, createVector());
	}

	public static double[] getUnitVector(final double[] a, final double[] dest) throws ArithmeticException {
		return getUnitVector(a, DEFAULT_TOLERANCE, dest);
	}

	public static double[] getUnitVector(final double[] a) throws ArithmeticException {
		return getUnitVector(a, DEFAULT_TOLERANCE, createVector());
	}
}
