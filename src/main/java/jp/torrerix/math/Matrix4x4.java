package jp.torrerix.math;

/**
 * Immutable 4x4 matrix. Elements are given row by row, and the matrix acts on column vectors
 * (v' = M * v), so a translation is in the last column. Instances may be shared freely.
 */
public class Matrix4x4 {

	private static final Matrix4x4 IDENTITY = new Matrix4x4(
			1, 0, 0, 0,
			0, 1, 0, 0,
			0, 0, 1, 0,
			0, 0, 0, 1);

	/**
	 * Row-major, index = row * 4 + column. Never changed after construction.
	 */
	private final double[] elements;

	public Matrix4x4(double m00, double m01, double m02, double m03,
			double m10, double m11, double m12, double m13,
			double m20, double m21, double m22, double m23,
			double m30, double m31, double m32, double m33) {
		this(new double[] {
				m00, m01, m02, m03,
				m10, m11, m12, m13,
				m20, m21, m22, m23,
				m30, m31, m32, m33});
	}

	private Matrix4x4(double[] elements) {
		this.elements = elements;
	}

	/**
	 * @return the identity matrix
	 */
	public static Matrix4x4 getIdentity() {
		return IDENTITY;
	}

	/**
	 * Create the right-handed rotation about an axis: looking from the tip of the axis towards the
	 * origin, a positive angle turns counterclockwise. For example, 90 degrees about (1, 0, 0)
	 * maps (0, 1, 0) to (0, 0, 1).
	 *
	 * @param angle the angle in degrees
	 * @param x the x element of the axis, which need not be a unit vector
	 * @param y the y element of the axis
	 * @param z the z element of the axis
	 * @return the rotation matrix
	 * @throws IllegalDirectionVectorException if the axis cannot be normalized
	 */
	public static Matrix4x4 createRotationInDegrees(double angle, double x, double y, double z) throws IllegalDirectionVectorException {
		double length = Math.sqrt(x * x + y * y + z * z);
		if (!(length > 0) || Double.isInfinite(length)) {
			throw new IllegalDirectionVectorException("The axis (" + x + ", " + y + ", " + z + ") cannot be normalized.");
		}
		x /= length;
		y /= length;
		z /= length;
		double radian = Math.toRadians(angle);
		double c = Math.cos(radian);
		double s = Math.sin(radian);
		double t = 1 - c;
		return new Matrix4x4(
				t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
				t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
				t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
				0, 0, 0, 1);
	}

	/**
	 * @param row a row from 0 to 3
	 * @param column a column from 0 to 3
	 * @return the element at row and column
	 */
	public double get(int row, int column) {
		return elements[row * 4 + column];
	}

	/**
	 * Multiply this by matrix. Neither matrix changes.
	 *
	 * @param matrix the right-hand side
	 * @return a new matrix, this * matrix
	 */
	public Matrix4x4 multiply(Matrix4x4 matrix) {
		double[] result = new double[16];
		for (int row = 0; row < 4; row++) {
			for (int column = 0; column < 4; column++) {
				double sum = 0;
				for (int i = 0; i < 4; i++) {
					sum += elements[row * 4 + i] * matrix.elements[i * 4 + column];
				}
				result[row * 4 + column] = sum;
			}
		}
		return new Matrix4x4(result);
	}

	/**
	 * Get the elements in OpenGL's column-major order, for glLoadMatrixf and glMultMatrixf.
	 *
	 * @return a new array where the element at row and column is at index column * 4 + row
	 */
	public float[] getGLMatrix() {
		float[] glMatrix = new float[16];
		for (int row = 0; row < 4; row++) {
			for (int column = 0; column < 4; column++) {
				glMatrix[column * 4 + row] = (float) elements[row * 4 + column];
			}
		}
		return glMatrix;
	}
}
