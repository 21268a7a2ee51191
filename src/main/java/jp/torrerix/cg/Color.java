package jp.torrerix.cg;

/**
 * Mutable RGBA color, one byte per channel; GL reads the bytes as unsigned 0 to 255.
 */
public class Color {
	public Color(int red, int green, int blue, int alpha) {
		// Only the low 8 bits are kept.
		this.red = (byte)red; this.green = (byte)green; this.blue = (byte)blue; this.alpha = (byte)alpha;
	}
	
	public void setColor(Color color) {
		red = color.red; green = color.green; blue = color.blue; alpha = color.alpha;
	}
	
	
	private byte red, green, blue, alpha;
	
	public byte getRed() {
		return red;
	}
	
	public byte getGreen() {
		return green;
	}
	
	public byte getBlue() {
		return blue;
	}
	
	public byte getAlpha() {
		return alpha;
	}
}
