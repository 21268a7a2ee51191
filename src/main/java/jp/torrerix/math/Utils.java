package jp.torrerix.math;

/**
 * Helpers for double elements.
 */
public class Utils {

	private Utils() {
	}

	/**
	 * Hash code of a double value. 0.0 and -0.0 share a hash, because they compare equal with ==.
	 *
	 * @param value a value
	 * @return the hash code of value
	 */
	public static int hashCode(double value) {
		long bits = Double.doubleToLongBits(value == 0.0 ? 0.0 : value);
		return (int)(bits ^ (bits >>> 32));
	}

	/**
	 * @param threshold the largest difference allowed (inclusive)
	 * @return true if a and b differ by at most threshold
	 */
	public static boolean nearlyEquals(double a, double b, double threshold) {
		return Math.abs(a - b) <= threshold;
	}
}
