/*
 * Static helpers treat a 2x2 matrix as a flat four-element double array in row-major order:
 * indices 0 and 1 hold the first row, and 2 and 3 hold the second. Most operations come as a pair
 * of overloads. One allocates a new array; the other writes into a caller-supplied dest and
 * returns it. The product, transpose and invert read inputs that dest may alias, so they borrow a
 * scratch array from a shared synchronized pool through getResultMatrix. They fill that array,
 * then hand it to applyResultMatrix, which copies it into dest and puts it back in the pool, so
 * the two calls must always be paired. Matrix-vector products borrow from Vector2's pool in the
 * same way.
 */
package jp.torrerix.bocar.math;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class Matrix2x2 {

	private Matrix2x2() {}

	/**
	 * getDeterminant snaps a determinant whose magnitude is strictly below this value to zero, and
	 * invert then rejects the matrix.
	 */
	public static final double DEFAULT_TOLERANCE = 1e-10;

	public static final int SIZE = 4;

	public static final int ROW = 2;

	public static final int COLUMN = 2;

	/**
	 * Scratch arrays are handed out last-in first-out. The list starts empty and grows only
	 * through pushTemporaryMatrix, so pop allocates a new array whenever the list is empty.
	 */
	private static final List<double[]> TEMPORARY_MATRICES = new ArrayList<double[]>();

	public static double[] createMatrix() {
		return new double[SIZE];
	}

	public static double[] createVector() {
		return Vector2.createVector();
	}

	/**
	 * 一時的な行列を取得する。
	 *
	 * 取得した行列は使用後に{@link Matrix2x2#pushTemporaryMatrix(double[])}で破棄すること。
	 *
	 * @return 一時的な行列
	 */
	public synchronized static double[] popTemporaryMatrix() {
		// Removing from the end avoids shifting the list. A reused array keeps whatever values it
		// last held, so callers must overwrite all four elements.
		return TEMPORARY_MATRICES.size() > 0 ? TEMPORARY_MATRICES.remove(TEMPORARY_MATRICES.size() - 1)
				: createMatrix();
	}

	/**
	 * 利用の終わった一時的な行列を破棄する。
	 *
	 * @param matrix 利用の終わった一時的な行列
	 */
	public synchronized static void pushTemporaryMatrix(final double[] matrix) {
		TEMPORARY_MATRICES.add(matrix);
	}

	/**
	 * 結果用の行列を取得する。
	 *
	 * 行列同士の計算メソッドで使用する。 M == destの場合には一時的な行列を、それ以外の場合はdestをそのまま取得する。
	 *
	 * @param m 計算用の行列
	 * @param dest 計算結果の行列
	 * @return 結果用の行列
	 */
	static double[] getResultMatrix(final double[] m, final double[] dest) {
		// Aliasing is tested by reference identity, so two distinct arrays with equal contents
		// still write straight into dest.
		return (m == dest) ? popTemporaryMatrix() : dest;
	}

	/**
	 * 結果用の行列を取得する。
	 *
	 * 行列同士の計算メソッドで使用する。
	 * M1 == destまたはM2 == destの場合には一時的な行列を、それ以外の場合はdestをそのまま取得する。
	 *
	 * @param m1 計算用の行列1
	 * @param m2 計算用の行列2
	 * @param dest 計算結果の行列
	 * @return 結果結果の行列
	 */
	static double[] getResultMatrix(final double[] m1, final double[] m2, final double[] dest) {
		return (m1 == dest) || (m2 == dest) ? popTemporaryMatrix() : dest;
	}

	/**
	 * 結果用の行列をdestに適用する。
	 *
	 * 一時的な行列の場合にのみdestへの復写と開放が行われる。
	 * @param result 結果用の行列
	 * @param dest 結果を書き込む行列
	 */
	static void applyResultMatrix(final double[] result, final double[] dest) {
		// If getResultMatrix returned dest itself, the result is already in place. Pushing dest
		// here would let the pool hand the caller's own array to a later computation.
		if (dest != result) {
			copy(result, dest);
			pushTemporaryMatrix(result);
		}
	}

	public static double[] getIdentityMatrix() {
		return getIdentityMatrix(createMatrix());
	}

	public static double[] getIdentityMatrix(final double[] dest) {
		dest[0] = 1;
		dest[1] = 0;
		dest[2] = 0;
		dest[3] = 1;
		return dest;
	}

	public static double[] copy(final double[] m) {
		return copy(m, createMatrix());
	}

	public static double[] copy(final double[] m, final double[] dest) {
		System.arraycopy(m, 0, dest, 0, SIZE);
		return dest;
	}

	public static double[] add(final double[] a, final double[] b) {
		return add(a, b, createMatrix());
	}

	public static double[] add(final double[] a, final double[] b, final double[] dest) {
		// Each element reads only its own index of a and b, so dest may be a or b without a
		// scratch array; subtract and scalar multiply share this property.
		dest[0] = a[0] + b[0];
		dest[1] = a[1] + b[1];
		dest[2] = a[2] + b[2];
		dest[3] = a[3] + b[3];
		return dest;
	}

	public static double[] subtract(final double[] a, final double[] b) {
		return subtract(a, b, createMatrix());
	}

	public static double[] subtract(final double[] a, final double[] b, final double[] dest) {
		dest[0] = a[0] - b[0];
		dest[1] = a[1] - b[1];
		dest[2] = a[2] - b[2];
		dest[3] = a[3] - b[3];
		return dest;
	}

	public static double[] multiply(final double[] a, final double k) {
		return multiply(a, k, createMatrix());
	}

	public static double[] multiply(final double[] a, final double k, final double[] dest) {
		dest[0] = a[0] * k;
		dest[1] = a[1] * k;
		dest[2] = a[2] * k;
		dest[3] = a[3] * k;
		return dest;
	}

	public static double[] multiply(final double[] a, final double[] b) {
		return multiply(a, b, createMatrix());
	}

	public static double[] multiply(final double[] a, final double[] b, final double[] dest) {

		// A scratch array is needed when dest is a or b. In multiply(a, b, a), writing result[0]
		// into a[0] would corrupt the a[0] that result[1] reads next.
		double[] result = getResultMatrix(a, b, dest);

		// Element (i,j) is row i of a dotted with column j of b. For example, a = {1,2,3,4} and b
		// = {5,6,7,8} give {19,22,43,50}.
		result[0] = a[0] * b[0] + a[1] * b[2];
		result[1] = a[0] * b[1] + a[1] * b[3];
		result[2] = a[2] * b[0] + a[3] * b[2];
		result[3] = a[2] * b[1] + a[3] * b[3];

		applyResultMatrix(result, dest);
		return dest;
	}

	public static double[] multiplyByVector(final double[] m, final double[] v) {
		return multiplyByVector(m, v, createVector());
	}

	public static double[] multiplyByVector(final double[] m, final double[] v, final double[] dest) {

		// Only v is compared with dest, and the scratch vector comes from Vector2's pool.
		double[] result = Vector2.getResultVector(v, dest);

		// v is treated as a column vector. For example, the rotation matrix for pi/2 maps (1,0) to
		// approximately (0,1).
		result[0] = m[0] * v[0] + m[1] * v[1];
		result[1] = m[2] * v[0] + m[3] * v[1];

		Vector2.applyResultVector(result, dest);
		return dest;
	}

	public static double[] transpose(final double[] m) {
		return transpose(m, createMatrix());
	}

	public static double[] transpose(final double[] m, final double[] dest) {
		// An in-place transpose needs a scratch array, because writing m[2] into m[1] would
		// destroy the m[1] that the next line reads.
		double[] result = getResultMatrix(m, dest);
		result[0] = m[0];
		result[1] = m[2];
		result[2] = m[1];
		result[3] = m[3];
		applyResultMatrix(result, dest);
		return dest;
	}

	public static double getDeterminant(final double[] m) {
		return getDeterminant(m, DEFAULT_TOLERANCE);
	}

	public static double getDeterminant(final double[] m, final double tolerance) {
		double det = m[0] * m[3] - m[1] * m[2];
		// Squaring both sides makes the test ignore sign. With the default tolerance, det = 5e-11
		// gives 2.5e-21 < 1e-20 and becomes exactly 0, while a larger negative det keeps its sign.
		if (det * det < tolerance * tolerance) {
			det = 0;
		}
		return det;
	}

	public static double[] invert(final double[] m) throws ArithmeticException {
		return invert(m, DEFAULT_TOLERANCE, createMatrix());
	}

	public static double[] invert(final double[] m, final double tolerance) throws ArithmeticException {
		return invert(m, tolerance, createMatrix());
	}

	public static double[] invert(final double[] m, final double[] dest) throws ArithmeticException {
		return invert(m, DEFAULT_TOLERANCE, dest);
	}

	public static double[] invert(final double[] m, final double tolerance, final double[] dest) throws ArithmeticException {

		double det = getDeterminant(m, tolerance);

		// The exact comparison works because getDeterminant returns a literal 0 for near-singular
		// input.
		if (det == 0) {
			throw new ArithmeticException("not a invertible");
		}

		// A scratch array is required when dest is m, because result[3] reads m[0] after result[0]
		// has been written.
		double[] result = getResultMatrix(m, dest);

		// The result is the adjugate divided by the determinant. For example, {4,7,2,6} has det 10
		// and inverts to {0.6,-0.7,-0.2,0.4}.
		result[0] = m[3] / det;
		result[1] = -m[1] / det;
		result[2] = -m[2] / det;
		result[3] = m[0] / det;

		applyResultMatrix(result, dest);
		return dest;
	}

	public static double[] getScalingMatrix(final double x, final double y) {
		return getScalingMatrix(x, y, createMatrix());
	}

	public static double[] getScalingMatrix(final double x, final double y, final double[] dest) {
		dest[0] = x;
		dest[1] = 0;
		dest[2] = 0;
		dest[3] = y;
		return dest;
	}

	public static double[] getRotationMatrix(final double angleInRadian) {
		return getRotationMatrix(angleInRadian, createMatrix());
	}

	public static double[] getRotationMatrix(final double angleInRadian, final double[] dest) {
		double cosValue = Math.cos(angleInRadian);
		double sinValue = Math.sin(angleInRadian);

		// A positive angle turns (1,0) toward (0,1) when applied through multiplyByVector.
		dest[0] = cosValue;
		dest[1] = -sinValue;
		dest[2] = sinValue;
		dest[3] = cosValue;

		return dest;
	}

	public static void print(final double[] m) {
		print(m, System.out);
	}

	public static void print(final double[] m, final PrintStream out) {
		// Each value is printed nine wide with three decimals in the default locale. No newline
		// follows the second row; println adds one.
		out.printf("| %9.3f %9.3f |", m[0], m[1]);
		out.println();
		out.printf("| %9.3f %9.3f |", m[2], m[3]);
	}

	public static void println(final double[] m) {
		println(m, System.out);
	}

	public static void println(final double[] m, final PrintStream out) {
		print(m, out);
		out.println();
	}

	public static String toString(final double[] m) {
		// ByteArrayOutputStream.toString() decodes the captured bytes with the platform default
		// charset.
		ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream(100);
		PrintStream out = new PrintStream(byteArrayOut);

		print(m, out);

		return byteArrayOut.toString();
	}
}
