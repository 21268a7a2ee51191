package jp.torrerix.math;

/**
 * Thrown when a direction vector cannot be normalized, for example a zero vector or one with a
 * NaN element.
 */
public class IllegalDirectionVectorException extends Exception {
	private static final long serialVersionUID = 1L;

	public IllegalDirectionVectorException(String detailMessage) {
		super(detailMessage);
	}
}
