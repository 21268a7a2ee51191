/*
 * Describes a WebM source, a file path or an Android asset, and opens a WebMPlayer for it at
 * construction. Width, height and duration come from that player, createPlayer opens a new one on
 * the same source, and createTextureAnimator ties the stored player to an opaque black texture of
 * the video size.
 */
package jp.torrerix.cg;

import android.content.Context;

import java.io.File;

public class WebM {
	private String path;
	private Context context;
	private String assetPath;
	
	public WebM(File file) {
		this(file.getAbsolutePath());
	}
	
	public WebM(String path) {
		this(path, null, null);
	}
	
	public WebM(Context context, String assetPath) {
		this(null, context, assetPath);
	}
	
	private WebM(String path, Context context, String assetPath) {
		this.path = path;
		this.context = context;
		this.assetPath = assetPath;
		player = privateCreatePlayer();
	}
	
	private WebMPlayer player;
	
	
	public int getWidth() {
		return player.getWidth();
	}
	
	public int getHeight() {
		return player.getHeight();
	}
	
	public double getDuration() {
		return player.getDuration();
	}
	
	
	private WebMPlayer privateCreatePlayer() {
		// The asset constructor passes a null path, so a non-null path always takes precedence.
		return path != null ? new WebMPlayer(path) : new WebMPlayer(context, assetPath);
	}
	
	public WebMPlayer createPlayer() {
		return privateCreatePlayer();
	}
	
	public WebMTextureAnimator createTextureAnimator() {
		return new WebMTextureAnimator(new SynchronizedTexture(new Texture(new Image(getWidth(), getHeight(), new Color(0, 0, 0, 0xff)))), player);
	}
}
