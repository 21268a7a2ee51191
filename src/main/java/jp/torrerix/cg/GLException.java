package jp.torrerix.cg;

/**
 * An error reported by GL.
 */
public class GLException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public GLException(String detailMessage) {
		super(detailMessage);
	}
}
