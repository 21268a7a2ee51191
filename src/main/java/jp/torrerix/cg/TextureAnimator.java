/*
 * Abstract holder for a texture and the player given at construction; subclasses implement
 * updateTexture to change that texture.
 */
package jp.torrerix.cg;

public abstract class TextureAnimator {
	public TextureAnimator(Texture texture, Player player) {
		this.texture = texture; this.player = player;
	}
	
	private Texture texture;
	
	public Texture getTexture() {
		return texture;
	}
	
	private Player player;
	
	public Player getPlayer() {
		return player;
	}
	
	
	public abstract void updateTexture();
}
