package jp.torrerix.math;

/**
 * Vector3 class that contains 3 elements x, y and z.
 */
public class Vector3 extends Vector<Vector3> {

	public static final int DIMENSION = 3;

	/**
	 * Public, mutable fields. Methods that take dest write into it in place.
	 */
	public double x, y, z;

	public Vector3() {
	}

	public Vector3(Vector3 vector) {
		vector.copy(this);
	}

	public Vector3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Needs at least 3 elements. Extra elements are ignored, and a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Vector3(double[] v) {
		this.x = v[0];
		this.y = v[1];
		this.z = v[2];
	}

	@Override
	protected Vector3 create() {
		return new Vector3();
	}

	@Override
	public int getDimension() {
		return DIMENSION;
	}

	@Override
	public double get(int index) throws IndexOutOfBoundsException {
		double element;
		switch (index) {
		case 0 :
			element = x;
			break;
		case 1 :
			element = y;
			break;
		case 2 :
			element = z;
			break;
		default:
			throw createIndexOutOfBoundsException(index);
		}
		return element;
	}

	@Override
	public void set(int index, double element) throws IndexOutOfBoundsException {
		switch (index) {
		case 0 :
			x = element;
			break;
		case 1 :
			y = element;
			break;
		case 2 :
			z = element;
			break;
		default:
			throw createIndexOutOfBoundsException(index);
		}
	}

	/**
	 * dest may be this or vector, because each component reads only the matching components of the
	 * inputs.
	 */
	@Override
	public Vector3 add(Vector3 vector, Vector3 dest) {
		dest.x = x + vector.x;
		dest.y = y + vector.y;
		dest.z = z + vector.z;
		return dest;
	}

	@Override
	public Vector3 subtract(Vector3 vector, Vector3 dest) {
		dest.x = x - vector.x;
		dest.y = y - vector.y;
		dest.z = z - vector.z;
		return dest;
	}

	@Override
	public Vector3 multiply(double k, Vector3 dest) {
		dest.x = this.x * k;
		dest.y = this.y * k;
		dest.z = this.z * k;
		return dest;
	}

	@Override
	public double getSquareDistance(Vector3 vector) {
		double dx = x - vector.x;
		double dy = y - vector.y;
		double dz = z - vector.z;
		return dx * dx + dy * dy + dz * dz;
	}

	@Override
	public double getDotProduct(Vector3 vector) {
		return x * vector.x + y * vector.y + z * vector.z;
	}

	/**
	 * Calculate the cross product of the vector,
	 * and put the result vector to dest.
	 *
	 * @param dest destination vector. It may return as the method's result.
	 *
	 * @return dest
	 */
	public Vector3 getCrossProduct(Vector3 vector, Vector3 dest) {
		// With aliasing, writing dest.x first would change inputs used for y and z, so temporaries
		// are used. Example: (1,0,0) × (0,1,0) = (0,0,1).
		if (this == dest || vector == dest) {
			double destX = y * vector.z - z * vector.y;
			double destY = z * vector.x - x * vector.z;
			double destZ = x * vector.y - y * vector.x;
			dest.x = destX;
			dest.y = destY;
			dest.z = destZ;
		} else {
			dest.x = y * vector.z - z * vector.y;
			dest.y = z * vector.x - x * vector.z;
			dest.z = x * vector.y - y * vector.x;
		}
		return dest;
	}

	/**
	 * Get the vector of the cross product.
	 *
	 * @return the cross product of the vectors.
	 */
	public Vector3 getCrossProduct(Vector3 vector) {
		return getCrossProduct(vector, new Vector3());
	}

	/**
	 * Extract the 2-dimensional vector from the vector and stores in dest.
	 *
	 * @param dest a vector where a result will be stored
	 */
	public Vector2 extract2(Vector2 dest) {
		// Drops z.
		dest.x = this.x;
		dest.y = this.y;
		return dest;
	}

	/**
	 * Extract the 2-dimensional vector from the vector.
	 *
	 * @return a vector which contains extracted first 2 elements.
	 */
	public Vector2 extract2() {
		return extract2(new Vector2());
	}

	@Override
	public Vector3 copy(Vector3 dest) {
		dest.x = this.x;
		dest.y = this.y;
		dest.z = this.z;
		return dest;
	}

	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof Vector3) {
			Vector3 v = (Vector3) o;
			// Exact comparison: NaN never equals itself, and 0.0 equals -0.0.
			equal = this.x == v.x && this.y == v.y && this.z == v.z;
		} else if (o instanceof Vector) {
			Vector<?> v = (Vector<?>) o;
			if (this.getDimension() != v.getDimension()) {
				equal = false;
			} else {
				equal = x == v.get(0) && y == v.get(1) && z == v.get(2);
			}
		}
		return equal;
	}

	@Override
	public int hashCode() {
		// A plain sum, so permuted vectors share a hash; for example, (1,2,3) and (3,2,1).
		return Utils.hashCode(x) + Utils.hashCode(y) + Utils.hashCode(z);
	}

	@Override
	public boolean nearlyEquals(Vector3 vector, double threshold) {
		return Utils.nearlyEquals(x, vector.x, threshold)
				&& Utils.nearlyEquals(y, vector.y, threshold)
				&& Utils.nearlyEquals(z, vector.z, threshold);
	}

	@Override
	public boolean containsNaNElement() {
		return Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z);
	}

	@Override
	public boolean containsInfiniteElement() {
		return Double.isInfinite(x) || Double.isInfinite(y) || Double.isInfinite(z);
	}

	/**
	 * Convert a vector to a 3-dimensional vector with a default value for the 3rd element.
	 *
	 * @param v a vector which will be converted
	 * @param defaultValue a default value which will be used as the 3rd element
	 * @return the converted vector
	 */
	public static Vector3 getFrom2(Vector2 v, double defaultValue) {
		return getFrom2(v, defaultValue, new Vector3());
	}

	/**
	 * Convert a vector to a 3-dimensional vector with a default value for the 3rd element,
	 * and put the result vector to dest.
	 *
	 * @param v a vector which will be converted`
	 * @param defaultValue a default value which will be used as the 3rd element
	 * @param dest a vector which may return as a resulting vector`
	 * @return dest
	 */
	public static Vector3 getFrom2(Vector2 v, double defaultValue, Vector3 dest) {
		dest.x = v.x;
		dest.y = v.y;
		dest.z = defaultValue;
		return dest;
	}

	/**
	 * Convert a vector to a 3-dimensional vector with the third element is 1.0.
	 *
	 * @param v a vector which will be converted
	 * @return the converted vector
	 */
	public static Vector3 getFrom2(Vector2 v) {
		// Example: (2,5) becomes (2,5,1).
		return getFrom2(v, new Vector3());
	}

	/**
	 * Convert a vector to a 3-dimensional vector with the third element is 1.0,
	 * and put the result vector to dest.
	 *
	 * @param v a vector which will be converted`
	 * @param dest a vector which may return as a resulting vector`
	 * @return dest
	 */
	public static Vector3 getFrom2(Vector2 v, Vector3 dest) {
		return getFrom2(v, 1.0, dest);
	}

	@Override
	public String toString() {
		// Each element is padded to 9 characters with 4 decimals.
		return String.format("[ %9.4f, %9.4f, %9.4f ]", x, y, z);
	}

	@Override
	public double[] getElements(double[] buff) {
		// buff needs length of at least 3.
		buff[0] = x;
		buff[1] = y;
		buff[2] = z;
		return buff;
	}
}
