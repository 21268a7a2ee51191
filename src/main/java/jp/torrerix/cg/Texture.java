package jp.torrerix.cg;

import android.opengl.GLES10;

import java.nio.ByteBuffer;

/**
 * A GL texture whose storage has power-of-two sides, the image sitting at its (0, 0) corner. The
 * storage size comes from the first image; GL work waits for prepare() on the GL thread.
 */
public class Texture {
	public Texture(Image image) {
		storageWidth = getPowerOfTwo(image.getWidth());
		storageHeight = getPowerOfTwo(image.getHeight());
		privateSetImage(image);
	}
	
	/**
	 * For subclasses that keep no image of their own.
	 */
	protected Texture() {
	}
	
	private static int getPowerOfTwo(int size) {
		int powerOfTwo = 1;
		while (powerOfTwo < size) {
			powerOfTwo *= 2;
		}
		return powerOfTwo;
	}
	
	
	private int name;
	private int storageWidth, storageHeight;
	// Format and type of the storage GL holds; 0 until the first upload.
	private int storageFormat, storageType;
	// The image still to be uploaded, or null.
	private Image image;
	
	private void privateSetImage(Image image) {
		this.image = image;
		maxU = (float)image.getWidth() / storageWidth;
		maxV = (float)image.getHeight() / storageHeight;
	}
	
	
	private float maxU, maxV;
	
	/**
	 * @return the share of the texture's width the image covers, 1 at most.
	 */
	public float getMaxU() {
		return maxU;
	}
	
	/**
	 * @return the share of the texture's height the image covers, 1 at most.
	 */
	public float getMaxV() {
		return maxV;
	}
	
	
	/**
	 * Binds the texture to GL_TEXTURE_2D, creating it first if needed, and uploads a pending
	 * image. The storage is specified again when the image's format or type differs from it.
	 * Must run on the GL thread.
	 */
	public void prepare() {
		if (name == 0) {
			int[] names = new int[1];
			GLES10.glGenTextures(1, names, 0); GLUtils.checkError("glGenTextures");
			name = names[0];
			GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, name); GLUtils.checkError("glBindTexture");
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR); GLUtils.checkError("glTexParameterf");
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR); GLUtils.checkError("glTexParameterf");
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE); GLUtils.checkError("glTexParameterf");
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE); GLUtils.checkError("glTexParameterf");
		} else {
			GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, name); GLUtils.checkError("glBindTexture");
		}
		if (image != null) {
			Image image = this.image;
			this.image = null;
			// Rows of RGB bytes need not be 4-byte aligned.
			GLES10.glPixelStorei(GLES10.GL_UNPACK_ALIGNMENT, 1); GLUtils.checkError("glPixelStorei");
			if (storageFormat != image.getFormat() || storageType != image.getType()) {
				GLES10.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, image.getFormat(), storageWidth, storageHeight, 0, image.getFormat(), image.getType(), null); GLUtils.checkError("glTexImage2D");
				storageFormat = image.getFormat();
				storageType = image.getType();
			}
			GLES10.glTexSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, image.getWidth(), image.getHeight(), image.getFormat(), image.getType(), ByteBuffer.wrap(image.getPixels())); GLUtils.checkError("glTexSubImage2D");
		}
	}
	
	/**
	 * Replaces the content; the upload happens in the next prepare().
	 * @throws IllegalImageSizeException when the image is larger than the texture's storage.
	 */
	public void updateImage(Image image) throws GLException, IllegalImageSizeException {
		if (image.getWidth() > storageWidth || image.getHeight() > storageHeight) {
			throw new IllegalImageSizeException("The image of " + image.getWidth() + "x" + image.getHeight() + " does not fit the texture of " + storageWidth + "x" + storageHeight + ".");
		}
		privateSetImage(image);
	}
	
	public static class IllegalImageSizeException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public IllegalImageSizeException(String detailMessage) {
			super(detailMessage);
		}
	}
}
