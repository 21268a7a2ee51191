/*
 * An immutable description of a video source's frames, where each pixel format carries the number
 * of channels it is treated as having.
 */
package jp.torrerix.ar;

/**
 * キャメラ映像の幅・高さ・ピクセルフォーマット・垂直画角
 */
public class CameraProperty {
	public static enum Format {
		LUMINANCE(1),
		YUV422(2),
		RGB(3),
		BGRA(4),
		// Y 平面 (輝度) が先頭にあるので，1 チャンネルとして扱う
		YUV420(1),
		RGBA(4),
		;
		
		private final int numberOfChannels;
		
		private Format(final int numberOfChannels) {
			this.numberOfChannels = numberOfChannels;
		}
		
		public int getNumberOfChannels() {
			return this.numberOfChannels;
		}
	}
	
	private int width;
	private int height;
	private Format format;
	private double fovY;
	
	/**
	 * @param fovY 垂直画角 (度)
	 */
	public CameraProperty(final int width, final int height, final Format format, final double fovY) {
		this.width = width;
		this.height = height;
		this.format = format;
		this.fovY = fovY;
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public int getHeight() {
		return this.height;
	}
	
	public Format getFormat() {
		return this.format;
	}
	
	public double getFovY() {
		return this.fovY;
	}
}
