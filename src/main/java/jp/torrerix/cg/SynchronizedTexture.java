package jp.torrerix.cg;

/**
 * Wraps a texture so that every call holds the lock on this object; a thread holding it can
 * update and prepare the texture as one step.
 */
public class SynchronizedTexture extends Texture {
	private Texture texture;
	
	public SynchronizedTexture(Texture texture) {
		this.texture = texture;
	}
	
	@Override
	public synchronized float getMaxU() {
		return texture.getMaxU();
	}
	
	@Override
	public synchronized float getMaxV() {
		return texture.getMaxV();
	}
	
	@Override
	public synchronized void prepare() {
		texture.prepare();
	}
	
	@Override
	public synchronized void updateImage(Image image) throws GLException, IllegalImageSizeException {
		texture.updateImage(image);
	}
}
