package jp.torrerix.cg;

import android.opengl.GLES10;

public class GLUtils {
	private GLUtils() {}
	
	/**
	 * @param operation the GL function just called, named in the exception.
	 * @throws GLException when GL has an error flag set.
	 */
	public static void checkError(String operation) {
		int error = GLES10.glGetError();
		if (error != GLES10.GL_NO_ERROR) {
			throw new GLException(operation + ": GL error 0x" + Integer.toHexString(error));
		}
	}
}
