/*
 * A frame's size, pixel format and byte array, held as passed, so the array stays shared with
 * whoever created it.
 */
package jp.torrerix.ar;

/**
 * 処理対象の画像 (キャメラの 1 フレームなど)
 */
public class Image {
	private int width;
	private int height;
	private CameraProperty.Format format;
	/**
	 * For camera frames this is w·h·3/2 bytes: the Y plane followed by the interleaved chroma.
	 */
	private byte[] bytes;
	
	/**
	 * bytes は複製せずに保持する．キャメラのバッファは呼び出し側で複製すること．
	 */
	public Image(final int width, final int height, final CameraProperty.Format format, final byte[] bytes) {
		this.width = width;
		this.height = height;
		this.format = format;
		this.bytes = bytes;
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public int getHeight() {
		return this.height;
	}
	
	public CameraProperty.Format getFormat() {
		return this.format;
	}
	
	public byte[] getBytes() {
		return this.bytes;
	}
}
