package jp.torrerix.math;

/**
 * Base class of vectors with a fixed number of double elements. Methods that take dest write the
 * result into it and return it.
 *
 * @param <V> the concrete vector type
 */
public abstract class Vector<V extends Vector<V>> {

	/**
	 * Create a new vector of the same type.
	 *
	 * @return a new vector whose elements are 0
	 */
	protected abstract V create();

	/**
	 * @return the number of elements
	 */
	public abstract int getDimension();

	/**
	 * @param index an index from 0 to getDimension() - 1
	 * @return the element at index
	 */
	public abstract double get(int index) throws IndexOutOfBoundsException;

	/**
	 * @param index an index from 0 to getDimension() - 1
	 * @param element the new value of the element
	 */
	public abstract void set(int index, double element) throws IndexOutOfBoundsException;

	/**
	 * Put this + vector to dest.
	 *
	 * @return dest
	 */
	public abstract V add(V vector, V dest);

	/**
	 * Put this - vector to dest.
	 *
	 * @return dest
	 */
	public abstract V subtract(V vector, V dest);

	/**
	 * Put k * this to dest.
	 *
	 * @return dest
	 */
	public abstract V multiply(double k, V dest);

	/**
	 * @return the square of the distance between this and vector
	 */
	public abstract double getSquareDistance(V vector);

	/**
	 * @return the dot product of this and vector
	 */
	public abstract double getDotProduct(V vector);

	/**
	 * Copy the elements of this to dest.
	 *
	 * @return dest
	 */
	public abstract V copy(V dest);

	/**
	 * @param threshold the largest difference allowed per element (inclusive)
	 * @return true if every element differs from the matching element of vector by at most
	 *         threshold
	 */
	public abstract boolean nearlyEquals(V vector, double threshold);

	/**
	 * @return true if an element is NaN
	 */
	public abstract boolean containsNaNElement();

	/**
	 * @return true if an element is infinite
	 */
	public abstract boolean containsInfiniteElement();

	/**
	 * Put the elements to buff in order.
	 *
	 * @param buff an array of at least getDimension() elements
	 * @return buff
	 */
	public abstract double[] getElements(double[] buff);

	/**
	 * Create (not throw) the exception for an index outside 0 to getDimension() - 1.
	 *
	 * @param index the index that is out of range
	 * @return the exception to throw
	 */
	protected IndexOutOfBoundsException createIndexOutOfBoundsException(int index) {
		return new IndexOutOfBoundsException("Index " + index + " is out of range for dimension " + getDimension() + ".");
	}
}
