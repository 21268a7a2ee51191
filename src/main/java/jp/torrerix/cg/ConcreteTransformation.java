package jp.torrerix.cg;

import jp.torrerix.math.IllegalDirectionVectorException;
import jp.torrerix.math.Matrix4x4;

/**
 * Local transformation, starting at identity. Each operation is applied after the current
 * transformation, in the parent frame (M <- Op * M), and goes through setTransformation.
 */
public class ConcreteTransformation {
	private Matrix4x4 transformation = Matrix4x4.getIdentity();
	
	public Matrix4x4 getTransformation() {
		return transformation;
	}
	
	/**
	 * Replaces the whole local transformation.
	 */
	public void setTransformation(Matrix4x4 transformation) {
		this.transformation = transformation;
	}
	
	private void apply(Matrix4x4 operation) {
		setTransformation(operation.multiply(getTransformation()));
	}
	
	public void translate(double x, double y, double z) {
		apply(new Matrix4x4(1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1));
	}
	
	public void scale(double factor) {
		scale(factor, factor, factor);
	}
	
	public void scale(double x, double y, double z) {
		apply(new Matrix4x4(x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1));
	}
	
	/**
	 * Right-handed rotation about the axis (x, y, z), which need not be a unit vector.
	 * @throws IllegalDirectionVectorException when the axis is zero or contains NaN.
	 */
	public void rotateInDegrees(double angle, double x, double y, double z) throws IllegalDirectionVectorException {
		apply(Matrix4x4.createRotationInDegrees(angle, x, y, z));
	}
}
