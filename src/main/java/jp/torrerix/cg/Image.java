package jp.torrerix.cg;

import android.graphics.Bitmap;
import android.opengl.GLES10;

/**
 * Pixel data for a texture, top row first, in a GL format and type.
 */
public class Image {
	/**
	 * Copies the bitmap's pixels as RGBA unsigned bytes.
	 */
	public Image(Bitmap bitmap) {
		this(bitmap.getWidth(), bitmap.getHeight(), GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, new byte[bitmap.getWidth() * bitmap.getHeight() * 4]);
		int[] colors = new int[width * height];
		bitmap.getPixels(colors, 0, width, 0, 0, width, height);
		for (int i = 0; i < colors.length; i++) {
			// ARGB int to R, G, B, A bytes.
			pixels[i * 4] = (byte)(colors[i] >> 16);
			pixels[i * 4 + 1] = (byte)(colors[i] >> 8);
			pixels[i * 4 + 2] = (byte)colors[i];
			pixels[i * 4 + 3] = (byte)(colors[i] >> 24);
		}
	}
	
	/**
	 * An RGBA image filled with one color.
	 */
	public Image(int width, int height, Color color) {
		this(width, height, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, new byte[width * height * 4]);
		for (int i = 0; i < pixels.length; i += 4) {
			pixels[i] = color.getRed();
			pixels[i + 1] = color.getGreen();
			pixels[i + 2] = color.getBlue();
			pixels[i + 3] = color.getAlpha();
		}
	}
	
	/**
	 * Wraps the pixels without copying them.
	 * @param format GL pixel format, such as GL_RGBA or GL_RGB.
	 * @param type GL pixel type, such as GL_UNSIGNED_BYTE.
	 */
	public Image(int width, int height, int format, int type, byte[] pixels) {
		this.width = width; this.height = height; this.format = format; this.type = type; this.pixels = pixels;
	}
	
	
	private int width, height;
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	
	private int format, type;
	
	public int getFormat() {
		return format;
	}
	
	public int getType() {
		return type;
	}
	
	
	private byte[] pixels;
	
	public byte[] getPixels() {
		return pixels;
	}
}
