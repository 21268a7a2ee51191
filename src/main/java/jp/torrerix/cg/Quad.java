package jp.torrerix.cg;

/**
 * Unit square from -0.5 to 0.5 on x and y at z = 0: a surface of one subdivision each way.
 */
public class Quad extends Surface {
	public Quad() {
		super(1, 1);
	}
	
	public Quad(Color color) {
		super(1, 1, color);
	}
	
	public Quad(Texture texture) {
		super(1, 1, texture);
	}
}
