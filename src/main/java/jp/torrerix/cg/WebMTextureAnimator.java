/*
 * Binds a WebM player to a texture, so each animator update hands that texture to the player to
 * refill, and mirrors the player's alpha setting in a local flag.
 */
package jp.torrerix.cg;

public class WebMTextureAnimator extends TextureAnimator {

	private WebMPlayer player;
	private boolean supportingAlpha;

	public WebMTextureAnimator(SynchronizedTexture texture, WebMPlayer player) {
		this(texture, player, false);
	}

	public WebMTextureAnimator(SynchronizedTexture texture, WebMPlayer player, boolean supportingAlpha) {
		super(texture, player);
		this.player = player;
		privateSetSupportingAlpha(supportingAlpha);
	}

	@Override
	public WebMPlayer getPlayer() {
		return player;
	}

	public boolean supportsAlpha() {
		return supportingAlpha;
	}

	/**
	 * The player is told first; once it is released it ignores the call, yet the flag here still
	 * changes.
	 */
	private void privateSetSupportingAlpha(boolean supportingAlpha) {
		player.setSupportingAlpha(supportingAlpha);
		this.supportingAlpha = supportingAlpha;
	}

	public void setSupportingAlpha(boolean supportingAlpha) {
		privateSetSupportingAlpha(supportingAlpha);

	}

	@Override
	public void updateTexture() {
		player.updateTexture(getTexture());
	}
}
