/*
 * Static helpers treat a 3D vector as a three-element double array, using the same
 * dest-or-new-array overloads, tolerance snapping and synchronized scratch pool as the 2D helpers.
 * The file adds the cross product, conversions to four and two elements, and text output. In this
 * file, getCrossProduct is the method that borrows from the pool, because each of its components
 * reads values that an aliased dest would already have overwritten. Matrix3x4.multiplyByVector
 * borrows from the same pool.
 */
package jp.torrerix.bocar.math;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class Vector3 {
	protected Vector3() {}

	/**
	 * Length tolerance; it is squared before being compared with squared magnitudes.
	 */
	public static final double DEFAULT_TOLERANCE = 1e-10;
	/**
	 * This is 1e-20, used directly by the squared-length and squared-distance overloads.
	 */
	public static final double DEFAULT_SQUARE_TOLERANCE = DEFAULT_TOLERANCE * DEFAULT_TOLERANCE;

	public static final int SIZE = 3;

	/**
	 * This pool is separate from Vector2's and holds three-element arrays created here. Only the
	 * synchronized pop and push methods access it.
	 */
	private static final List<double[]> TEMPORARY_VECTORS = new ArrayList<double[]>();

	/**
	 * 一時的なベクトルを取得する。
	 *
	 * 取得したベクトルは使用後に#{@link Vector3#pushTemporaryVector(double[])}で破棄すること。
	 *
	 * @return 一時的なベクトル
	 */
	public synchronized static double[] popTemporaryVector() {
		// An array removed from the end keeps its previous contents, so all three elements must be
		// written before they are read.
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
		// If either input is dest, a scratch vector is taken; getCrossProduct(a, a, a) still
		// borrows only one.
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
		// The copy and the return to the pool happen only for a borrowed scratch array. A dest
		// written directly is left alone.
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

	public static double[] getVector(final double x, final double y, final double z) {
		return getVector(x, y, z, createVector());
	}

	public static double[] getVector(final double x, final double y, final double z, final double[] dest) {
		dest[0] = x;
		dest[1] = y;
		dest[2] = z;
		return dest;
	}

	public static double[] add(final double[] a, final double[] b, final double[] dest) {
		dest[0] = a[0] + b[0];
		dest[1] = a[1] + b[1];
		dest[2] = a[2] + b[2];
		return dest;
	}

	public static double[] add(final double[] a, final double[] b) {
		return add(a, b, createVector());
	}

	public static double[] subtract(final double[] a, final double[] b, final double[] dest) {
		dest[0] = a[0] - b[0];
		dest[1] = a[1] - b[1];
		dest[2] = a[2] - b[2];
		return dest;
	}

	public static double[] subtract(final double[] a, final double[] b) {
		return subtract(a, b, createVector());
	}

	public static double[] multiply(final double[] a, final double k, final double[] dest) {
		dest[0] = a[0] * k;
		dest[1] = a[1] * k;
		dest[2] = a[2] * k;
		return dest;
	}

	public static double[] multiply(final double[] a, final double k) {
		return multiply(a, k, createVector());
	}

	public static double getSquareLength(final double[] a, final double tolerance) {
		double squareLength = a[0] * a[0] + a[1] * a[1] + a[2] * a[2];
		// The test is inclusive against an already-squared tolerance. For example, (1e-11, 1e-11,
		// 0) gives 2e-22 ≤ 1e-20 and returns 0.
		if (squareLength <= tolerance) {
			squareLength = 0;
		}
		return squareLength;
	}

	public static double getSquareLength(final double[] a) {
		return getSquareLength(a, DEFAULT_SQUARE_TOLERANCE);
	}

	public static double getLength(final double[] a, final double tolerance) {
		// The length tolerance is squared here, so a near-zero vector yields exactly 0.0 for
		// getUnitVector's == test.
		return Math.sqrt(getSquareLength(a, tolerance * tolerance));
	}

	public static double getLength(final double[] a) {
		return getLength(a, DEFAULT_TOLERANCE);
	}

	public static double getSquareDistance(final double[] a, final double[] b, final double tolerance) {
		double x = a[0] - b[0];
		double y = a[1] - b[1];
		double z = a[2] - b[2];
		double squareDistance = x * x + y * y + z * z;
		// This uses the same inclusive, already-squared threshold as getSquareLength, so nearly
		// coincident points report distance 0.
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
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	public static double getCosineOfAngleBetween(final double[] a, final double[] b, final double tolerance) throws ArithmeticException {
		// Both vectors are checked against the squared length tolerance before dividing, and
		// either one being near zero throws.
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
		// For example, a = (1,0,0) and b = (-2,0,0) give -2/sqrt(1·4) = -1, which returns pi
		// without calling acos. Values rounded past ±1 are clamped the same way, so acos never
		// sees them.
		return cosValue <= -1.0 ? Math.PI : (cosValue >= 1.0 ? 0.0 : Math.acos(cosValue));
	}

	public static double getAngleBetween(final double[] a, final double[] b) throws ArithmeticException {
		return getAngleBetween(a, b, DEFAULT_TOLERANCE);
	}

	public static double[] getUnitVector(final double[] a, final double tolerance, final double[] dest) throws ArithmeticException {
		// For example, (1, 2, 2) has length 3 and becomes (1/3, 2/3, 2/3). A length snapped to
		// zero throws instead of dividing.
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

	public static double[] getCrossProduct(final double[] a, final double[] b) {
		return getCrossProduct(a, b, createVector());
	}

	public static double[] getCrossProduct(final double[] a, final double[] b, final double[] dest) {

		// A scratch vector is needed when dest is a or b. In getCrossProduct(a, b, a), result[1]
		// would read the a[0] that result[0] just overwrote.
		final double[] result = getResultVector(a, b, dest);

		// (1,0,0) crossed with (0,1,0) gives (0,0,1), and swapping the arguments negates the
		// result.
		result[0] = a[1] * b[2] - a[2] * b[1];
		result[1] = a[2] * b[0] - a[0] * b[2];
		result[2] = a[0] * b[1] - a[1] * b[0];

		applyResultVector(result, dest);

		return dest;
	}

	/**
	 * dest needs at least four elements, because index 3 receives w. Only indices 0 to 2 of v are
	 * read.
	 */
	public static double[] expandToVector4(final double[] v, final double w, final double[] dest) {
		dest[0] = v[0];
		dest[1] = v[1];
		dest[2] = v[2];
		dest[3] = w;
		return dest;
	}

	public static double[] expandToVector4(final double[] v, final double w) {
		return expandToVector4(v, w, Vector4.createVector());
	}

	/**
	 * Only indices 0 and 1 are read and written, so z is dropped and dest needs just two elements.
	 */
	public static double[] extractVector2(final double[] v, final double[] dest) {
		dest[0] = v[0];
		dest[1] = v[1];
		return dest;
	}

	public static double[] extractVector2(final double[] v) {
		return extractVector2(v, Vector2.createVector());
	}

	public static void print(final double[] m, final PrintStream out) {
		// The output is bracketed and comma-separated, with each value nine wide and three
		// decimals, and has no trailing newline.
		out.printf("[%9.3f,%9.3f,%9.3f]", m[0], m[1], m[2]);
	}

	public static void println(final double[] m, final PrintStream out) {
		print(m, out);
		out.println();
	}

	public static String toString(final double[] m) {
		// print's output is captured in memory and decoded with the platform default charset.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(50);
		final PrintStream out = new PrintStream(baos);

		print(m, out);

		return baos.toString();
	}
}
