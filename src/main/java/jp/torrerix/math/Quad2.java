package jp.torrerix.math;

/**
 * Quad2 class that holds the four vertices of a quadrilateral in a plane, in the given order.
 */
public class Quad2 {

	private final Vector2 v0, v1, v2, v3;

	public Quad2(Vector2 v0, Vector2 v1, Vector2 v2, Vector2 v3) {
		this.v0 = v0;
		this.v1 = v1;
		this.v2 = v2;
		this.v3 = v3;
	}
}
