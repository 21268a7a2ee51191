package jp.torrerix.bocar.math;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Matrices are plain double[9] arrays in row-major order, index = row * 3 + column, acting on
 * column vectors through multiplyByVector. Methods taking dest write into it and return it, so
 * callers can reuse storage.
 */
public class Matrix3x3 {

	private Matrix3x3() {}

	public static final int SIZE = 9;

	public static final int ROW = 3;

	public static final int COLUMN = 3;

	/**
	 * This list is shared by all threads and is touched only inside the synchronized pop and push
	 * methods.
	 */
	private static final List<double[]> TEMPORARY_MATRICES = new ArrayList<double[]>();

	public static double[] createMatrix() {
		return new double[SIZE];
	}

	public static double[] createVector() {
		return Vector3.createVector();
	}

	/**
	 * 一時的な行列を取得する。
	 *
	 * 取得した行列は使用後に{@link Matrix3x3#pushTemporaryMatrix(double[])}で破棄すること。
	 *
	 * @return 一時的な行列
	 */
	public synchronized static double[] popTemporaryMatrix() {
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
	 * @return 結果用の行列
	 */
	static double[] getResultMatrix(final double[] m1, final double[] m2, final double[] dest) {
		return (m1 == dest) || (m2 == dest) ? popTemporaryMatrix() : dest;
	}

	/**
	 * 結果用の行列をdestに適用する。
	 *
	 * 一時的な行列の場合にのみdestへの複写と開放が行われる。
	 * @param result 結果用の行列
	 * @param dest 結果を書き込む行列
	 */
	static void applyResultMatrix(final double[] result, final double[] dest) {
		if (dest != result) {
			copy(result, dest);
			pushTemporaryMatrix(result);
		}
	}

	public static double[] getIdentityMatrix() {
		return getIdentityMatrix(createMatrix());
	}

	public static double[] getIdentityMatrix(final double[] dest) {
		dest[0] = dest[4] = dest[8] = 1;
		dest[1] = dest[2] = dest[3] = dest[5] = dest[6] = dest[7] = 0;
		return dest;
	}

	public static double[] copy(final double[] m, final double[] dest) {
		System.arraycopy(m, 0, dest, 0, SIZE);
		return dest;
	}

	/**
	 * dest may be a or b; it then goes through a pooled matrix, because every entry reads a row of a
	 * and a column of b.
	 */
	public static double[] multiply(final double[] a, final double[] b, final double[] dest) {

		double[] result = getResultMatrix(a, b, dest);

		for (int row = 0; row < ROW; row++) {
			for (int column = 0; column < COLUMN; column++) {
				result[row * COLUMN + column] = a[row * COLUMN] * b[column]
						+ a[row * COLUMN + 1] * b[COLUMN + column]
						+ a[row * COLUMN + 2] * b[2 * COLUMN + column];
			}
		}

		applyResultMatrix(result, dest);
		return dest;
	}

	public static double[] multiplyByVector(final double[] m, final double[] v) {
		return multiplyByVector(m, v, createVector());
	}

	public static double[] multiplyByVector(final double[] m, final double[] v, final double[] dest) {

		// Every entry reads all of v, so a dest that is v goes through a pooled vector.
		double[] result = Vector3.getResultVector(v, dest);

		result[0] = m[0] * v[0] + m[1] * v[1] + m[2] * v[2];
		result[1] = m[3] * v[0] + m[4] * v[1] + m[5] * v[2];
		result[2] = m[6] * v[0] + m[7] * v[1] + m[8] * v[2];

		Vector3.applyResultVector(result, dest);
		return dest;
	}

	/**
	 * For a rotation matrix the transpose is its inverse.
	 */
	public static double[] transpose(final double[] m, final double[] dest) {
		double[] result = getResultMatrix(m, dest);
		for (int row = 0; row < ROW; row++) {
			for (int column = 0; column < COLUMN; column++) {
				result[row * COLUMN + column] = m[column * COLUMN + row];
			}
		}
		applyResultMatrix(result, dest);
		return dest;
	}

	/**
	 * This is a counterclockwise rotation about axis, seen from its tip, for column vectors through
	 * multiplyByVector; π/2 about (0, 0, 1) maps (1, 0, 0) to (0, 1, 0). The axis need not be a
	 * unit vector. An angle of 0 gives the identity whatever the axis; otherwise an axis shorter
	 * than {@link Vector3#DEFAULT_TOLERANCE} throws ArithmeticException.
	 */
	public static double[] getRotationMatrix(final double angleInRadian, final double[] axis, final double[] dest) throws ArithmeticException {
		if (angleInRadian == 0) {
			return getIdentityMatrix(dest);
		}

		final double[] u = Vector3.getUnitVector(axis, Vector3.popTemporaryVector());
		final double cosValue = Math.cos(angleInRadian);
		final double sinValue = Math.sin(angleInRadian);
		final double t = 1 - cosValue;

		// Rodrigues' formula: cos·I + sin·[u]× + (1 - cos)·u·u^T.
		dest[0] = t * u[0] * u[0] + cosValue;
		dest[1] = t * u[0] * u[1] - sinValue * u[2];
		dest[2] = t * u[0] * u[2] + sinValue * u[1];
		dest[3] = t * u[1] * u[0] + sinValue * u[2];
		dest[4] = t * u[1] * u[1] + cosValue;
		dest[5] = t * u[1] * u[2] - sinValue * u[0];
		dest[6] = t * u[2] * u[0] - sinValue * u[1];
		dest[7] = t * u[2] * u[1] + sinValue * u[0];
		dest[8] = t * u[2] * u[2] + cosValue;

		Vector3.pushTemporaryVector(u);
		return dest;
	}

	/**
	 * The weighted mean on the shortest way between two rotations, so the result is a rotation
	 * again: r = m1·m2^T turns m2 into m1, and dest is m2 turned about r's axis by w1 / (w1 + w2)
	 * of r's angle. w2 = 0 gives m1 and w1 = 0 gives m2. Rotations half a turn apart have no
	 * shortest way; they throw ArithmeticException unless w1 is 0. dest may be m1 or m2.
	 */
	public static double[] getWeightedMeanOfRotationMatrices(final double[] m1, final double w1, final double[] m2, final double w2, final double[] dest) throws ArithmeticException {
		final double[] m2Transposed = transpose(m2, popTemporaryMatrix());
		final double[] r = multiply(m1, m2Transposed, popTemporaryMatrix());

		// The antisymmetric part of r holds 2·sin(angle) times its unit axis, and its trace is
		// 1 + 2·cos(angle).
		final double[] axis = Vector3.getVector(r[7] - r[5], r[2] - r[6], r[3] - r[1], Vector3.popTemporaryVector());
		final double angle = Math.atan2(Vector3.getLength(axis), r[0] + r[4] + r[8] - 1);

		multiply(getRotationMatrix(angle * w1 / (w1 + w2), axis, r), m2, dest);

		Vector3.pushTemporaryVector(axis);
		pushTemporaryMatrix(r);
		pushTemporaryMatrix(m2Transposed);
		return dest;
	}

	public static void print(final double[] m, final PrintStream out) {
		// No newline follows the last row.
		out.printf("| %9.3f %9.3f %9.3f |", m[0], m[1], m[2]);
		out.println();
		out.printf("| %9.3f %9.3f %9.3f |", m[3], m[4], m[5]);
		out.println();
		out.printf("| %9.3f %9.3f %9.3f |", m[6], m[7], m[8]);
	}

	public static String toString(final double[] m) {
		ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream(150);
		PrintStream out = new PrintStream(byteArrayOut);

		print(m, out);

		return byteArrayOut.toString();
	}
}
