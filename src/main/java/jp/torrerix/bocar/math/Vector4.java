/*
 * Static helpers that treat a double array of length 4 as a vector: copying, arithmetic, lengths,
 * distances, angles, normalizing and printing. Most operations come in pairs, one writing into a
 * caller-supplied dest array and returning it, and one that allocates a fresh array through
 * createVector. Tolerances turn very small squared lengths into exactly 0, so normalizing or
 * measuring angles on such vectors throws ArithmeticException instead of dividing by a tiny
 * number. A shared, synchronized pool of scratch arrays lets package code whose dest aliases an
 * input compute into a temporary and then copy back with applyResultVector.
 */
package jp.torrerix.bocar.math;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class Vector4 {
	protected Vector4() {}
	
	public final static int SIZE = 4;
	
	
	/**
	 * Both fields are constant expressions, so this evaluates to 1e-20 even though
	 * DEFAULT_TOLERANCE is declared below it.
	 */
	public final static double DEFAULT_SQUARE_TOLERANCE = Vector4.DEFAULT_TOLERANCE * Vector4.DEFAULT_TOLERANCE;
	public final static double DEFAULT_TOLERANCE = 1e-10;
	
	
	/**
	 * LIFO pool of scratch arrays shared by all threads and never trimmed; access goes only
	 * through the synchronized pop and push methods.
	 */
	private static final List<double[]> TEMPORARY_VECTORS = new ArrayList<double[]>();
	
	
	/**
	 * Reuses the most recently pushed array, or allocates a new one when the pool is empty, so the
	 * returned contents are arbitrary.
	 */
	public static synchronized double[] popTemporaryVector() {
		return TEMPORARY_VECTORS.size() > 0 ? TEMPORARY_VECTORS.remove(TEMPORARY_VECTORS.size() - 1) : createVector();
	}
	
	public static synchronized void pushTemporaryVector(double[] vector) {
		TEMPORARY_VECTORS.add(vector);
	}
	
	/**
	 * When dest is the input array, a pooled temporary is returned so the input is not overwritten
	 * while it is still being read; pair each call with applyResultVector.
	 */
	static double[] getResultVector(double[] v, double[] dest) {
		return v == dest ? popTemporaryVector() : dest;
	}
	
	static double[] getResultVector(double[] a, double[] b, double[] dest) {
		return a == dest || b == dest ? popTemporaryVector() : dest;
	}
	
	/**
	 * A temporary result is copied into dest and then returned to the pool; when result is dest
	 * itself nothing happens.
	 */
	static void applyResultVector(double[] result, double[] dest) {
		if (dest != result) {
			copy(result, dest);
			pushTemporaryVector(result);
		}
	}
	
	
	public static double[] createVector() {
		return new double[SIZE];
	}
	
	
	public static double[] copy(double[] v) {
		return copy(v, createVector());
	}
	
	/**
	 * Copies exactly SIZE elements, so both arrays need at least four entries or System.arraycopy
	 * throws.
	 */
	public static double[] copy(double v[], double dest[]) {
		System.arraycopy(v, 0, dest, 0, SIZE);
		return dest;
	}
	
	
	public static double[] getVector(double x, double y, double z, double w, double dest[]) {
		dest[0] = x;
		dest[1] = y;
		dest[2] = z;
		dest[3] = w;
		return dest;
	}
	
	public static double[] getVector(double x, double y, double z, double w) {
		return getVector(x, y, z, w, createVector());
	}
	
	
	/**
	 * Each component is read before it is written, so dest may be a or b.
	 */
	public static double[] add(double a[], double b[], double dest[]) {
		dest[0] = a[0] + b[0];
		dest[1] = a[1] + b[1];
		dest[2] = a[2] + b[2];
		dest[3] = a[3] + b[3];
		return dest;
	}
	
	public static double[] add(double a[], double b[]) {
		return add(a, b, createVector());
	}
	
	
	public static double[] subtract(double a[], double b[], double dest[]) {
		dest[0] = a[0] - b[0];
		dest[1] = a[1] - b[1];
		dest[2] = a[2] - b[2];
		dest[3] = a[3] - b[3];
		return dest;
	}
	
	public static double[] subtract(double a[], double b[]) {
		return subtract(a, b, createVector());
	}
	
	
	public static double[] multiply(double a[], double k, double dest[]) {
		dest[0] = a[0] * k;
		dest[1] = a[1] * k;
		dest[2] = a[2] * k;
		dest[3] = a[3] * k;
		return dest;
	}
	
	public static double[] multiply(double a[], double k) {
		return multiply(a, k, createVector());
	}
	
	
	/**
	 * The tolerance is compared with the squared length, for example with 1e-20 the vector
	 * (1e-11,0,0,0) has square length 1e-22 and yields 0.
	 */
	public static double getSquareLength(double a[], double tolerance) {
		double squareLength = a[0] * a[0] + a[1] * a[1] + a[2] * a[2] + a[3] * a[3];
		if (squareLength <= tolerance) {
			squareLength = 0;
		}
		return squareLength;
	}
	
	public static double getSquareLength(double a[]) {
		return getSquareLength(a, DEFAULT_SQUARE_TOLERANCE);
	}
	
	public static double getLength(double a[], double tolerance) {
		// The tolerance is squared first, so here it applies to the length itself: a length of
		// 1e-11 with tolerance 1e-10 gives 0.
		return Math.sqrt(getSquareLength(a, tolerance * tolerance));
	}
	
	public static double getLength(double a[]) {
		return getLength(a, DEFAULT_TOLERANCE);
	}
	
	
	public static double getSquareDistance(double a[], double b[], double tolerance) {
		double x = a[0] - b[0];
		double y = a[1] - b[1];
		double z = a[2] - b[2];
		double w = a[3] - b[3];
		// Like getSquareLength, but on the component-wise difference of a and b.
		double squareDistance = x * x + y * y + z * z + w * w;
		if (squareDistance <= tolerance) {
			squareDistance = 0;
		}
		return squareDistance;
	}
	
	public static double getSquareDistance(double a[], double b[]) {
		return getSquareDistance(a, b, DEFAULT_SQUARE_TOLERANCE);
	}
	
	public static double getDistance(double a[], double b[], double tolerance) {
		return Math.sqrt(getSquareDistance(a, b, tolerance * tolerance));
	}
	
	public static double getDistance(double a[], double b[]) {
		return getDistance(a, b, DEFAULT_TOLERANCE);
	}
	
	
	public static double getInnerProduct(double a[], double b[]) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
	}
	
	public static double getCosineOfAngleBetween(double a[], double b[], double tolerance) throws ArithmeticException {
		double squareLengthA = getSquareLength(a, tolerance * tolerance);
		if (squareLengthA == 0) throw new ArithmeticException("The length of the vector a is 0.");
		double squareLengthB = getSquareLength(b, tolerance * tolerance);
		if (squareLengthB == 0) throw new ArithmeticException("The length of the vector b is 0.");
		// Both squares go under a single square root, for example a=(3,4,0,0), b=(3,0,0,0) gives 9
		// / sqrt(25*9) = 0.6.
		return getInnerProduct(a, b) / Math.sqrt(squareLengthA * squareLengthB);
	}
	
	public static double getCosineOfAngleBetween(double a[], double b[]) throws ArithmeticException {
		return getCosineOfAngleBetween(a, b, DEFAULT_TOLERANCE);
	}
	
	public static double getAngleBetween(double a[], double b[], double tolerance) throws ArithmeticException {
		double cosValue = getCosineOfAngleBetween(a, b, tolerance);
		// Rounding can push the cosine slightly past ±1, where Math.acos would return NaN, so
		// those values are clamped to PI or 0.
		return cosValue <= -1 ? Math.PI : cosValue >= 1 ? 0 : Math.acos(cosValue);
	}
	
	public static double getAngleBetween(double a[], double b[]) throws ArithmeticException {
		return getAngleBetween(a, b, DEFAULT_TOLERANCE);
	}
	
	
	public static double[] getUnitVector(double a[], double tolerance, double dest[]) throws ArithmeticException {
		double length = getLength(a, tolerance);
		// getLength already zeroed near-zero lengths, so this exact comparison catches every
		// vector within the tolerance.
		if (length == 0) throw new ArithmeticException("The length of the vector is 0.");
		return multiply(a, 1 / length, dest);
	}
	
	public static double[] getUnitVector(double a[], double tolerance) throws ArithmeticException {
		return getUnitVector(a, tolerance, createVector());
	}
	
	public static double[] getUnitVector(double a[], double dest[]) throws ArithmeticException {
		return getUnitVector(a, DEFAULT_TOLERANCE, dest);
	}
	
	public static double[] getUnitVector(double a[]) throws ArithmeticException {
		return getUnitVector(a, DEFAULT_TOLERANCE, createVector());
	}
	
	
	/**
	 * Drops the fourth component; dest needs only three entries.
	 */
	public static double[] extractVector3(double v[], double dest[]) {
		dest[0] = v[0];
		dest[1] = v[1];
		dest[2] = v[2];
		return dest;
	}
	
	public static double[] extractVector3(double v[]) {
		return extractVector3(v, Vector3.createVector());
	}
	
	
	public static void print(double m[], PrintStream out) {
		// Each component is printed nine characters wide with three decimals.
		out.printf("[%9.3f,%9.3f,%9.3f,%9.3f]", m[0], m[1], m[2], m[3]);
	}
	
	public static void println(double m[], PrintStream out) {
		print(m, out); out.println();
	}
	
	public static String toString(double m[]) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(60);
		PrintStream out = new PrintStream(baos);
		print(m, out);
		// The bytes are decoded with the platform default charset.
		return baos.toString();
	}
}
