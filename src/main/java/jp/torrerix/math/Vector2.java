package jp.torrerix.math;

/**
 * Vector2 class that contains 2 elements x and y.
 */
public class Vector2 {

	/**
	 * Public, mutable fields.
	 */
	public double x, y;

	public Vector2() {
	}

	public Vector2(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
