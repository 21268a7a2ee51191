/*
 * Helpers for 3x4 matrices stored row-major as twelve-element double arrays, which map
 * four-element vectors to three-element results. Two factories build perspective matrices, one in
 * normalized units and one in pixels. multiplyByVector borrows Vector3's scratch pool when dest is
 * the input vector.
 */
package jp.torrerix.bocar.math;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class Matrix3x4 {

	private Matrix3x4() {}

	public static final int SIZE = 12;

	public static final int ROW = 3;
	public static final int COLUMN = 4;

	public static double[] createMatrix() {
		return new double[SIZE];
	}

	public static double[] createVector() {
		return Vector3.createVector();
	}

	/**
	 * 垂直画角,アスペクト比に適した射影行列を生成する。
	 *
	 * @param verticalFieldOfViewInDegrees 画角(degree)
	 * @param aspectRatio アスペクト比
	 * @return 射影行列
	 */
	public static double[] createProjectionMatrix(final double verticalFieldOfViewInDegrees, final double aspectRatio) {
		// Degrees are converted to radians and halved. A 90-degree field of view gives tan(pi/4) =
		// 1, so focalLength is 1, and aspect 16/9 makes the first entry 0.5625.
		final double focalLength = 1.0 / Math.tan(verticalFieldOfViewInDegrees / 180.0 * Math.PI / 2.0);
		final double[] matrix = {
				focalLength / aspectRatio, 0, 0, 0,
				0, focalLength, 0, 0,
				0, 0, 1, 0
		};

		return matrix;
	}

	/**
	 * 垂直画角、画像サイズから射影行列を作成する。
	 *
	 * @param verticalFieldOfViewInDegrees 垂直画角
	 * @param imageWidth 画像の幅
	 * @param imageHeight 画像の高さ
	 * @return 射影行列
	 */
	public static double[] createCameraProjectionMatrix(final double verticalFieldOfViewInDegrees, final double imageWidth, final double imageHeight) {
		// Focal length in pixels is the height divided by twice tan(half fov). With fov 90, height
		// 480 and width 640, (0,0,z,w) maps to (320z, 240z, z), which is the image centre after
		// dividing by the third component.
		final double focalLength = imageHeight / (Math.tan(verticalFieldOfViewInDegrees / 180.0 * Math.PI / 2.0) * 2.0);
		final double[] matrix = {
				focalLength, 0, imageWidth / 2.0, 0,
				0, focalLength, imageHeight / 2.0, 0,
				0, 0, 1, 0
		};

		return matrix;
	}

	public static double[] multiplyByVector(final double[] m, final double[] v) {
		return multiplyByVector(m, v, createVector());
	}

	public static double[] multiplyByVector(final double[] m, final double[] v, final double[] dest) {

		double[] result = Vector3.getResultVector(v, dest);

		// Both factories leave the fourth column zero, so with their matrices v[3] does not affect
		// the result.
		result[0] = m[0] * v[0] + m[1] * v[1] + m[2] * v[2] + m[3] * v[3];
		result[1] = m[4] * v[0] + m[5] * v[1] + m[6] * v[2] + m[7] * v[3];
		result[2] = m[8] * v[0] + m[9] * v[1] + m[10] * v[2] + m[11] * v[3];

		Vector3.applyResultVector(result, dest);
		return dest;
	}

	public static double[] copy(final double[] m) {
		return copy(m, createMatrix());
	}

	public static double[] copy(final double[] m, final double[] dest) {
		System.arraycopy(m, 0, dest, 0, SIZE);
		return dest;
	}

	public static void print(final double[] m, final PrintStream out) {

		// No newline follows the third row; println adds one.
		out.printf("| %9.3f %9.3f %9.3f %9.3f |", m[0], m[1], m[2], m[3]);
		out.println();
		out.printf("| %9.3f %9.3f %9.3f %9.3f |", m[4], m[5], m[6], m[7]);
		out.println();
		out.printf("| %9.3f %9.3f %9.3f %9.3f |", m[8], m[9], m[10], m[11]);
	}

	public static void println(final double[] m, final PrintStream out) {
		print(m, out);
		out.println();
	}

	public static String toString(final double[] m) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(baos);

		print(m, out);

		return baos.toString();
	}
}
