package jp.torrerix.cg;

import android.opengl.GLES10;

/**
 * Something drawable with its own local transformation and an optional render setting.
 */
public abstract class Element extends ConcreteTransformation {
	private StandardRenderSetting setting;
	
	/**
	 * @param setting GL state applied around the drawing; null draws without any.
	 */
	public void setSetting(StandardRenderSetting setting) {
		this.setting = setting;
	}
	
	/**
	 * Multiplies the local transformation onto the current MODELVIEW matrix, draws, and leaves
	 * the matrix as it was found.
	 */
	public void render() {
		StandardRenderSetting setting = this.setting;
		GLES10.glPushMatrix(); GLUtils.checkError("glPushMatrix");
		GLES10.glMultMatrixf(getTransformation().getGLMatrix(), 0); GLUtils.checkError("glMultMatrixf");
		if (setting != null) {
			setting.apply();
		}
		renderInLocalCoords();
		if (setting != null) {
			setting.unapply();
		}
		GLES10.glPopMatrix(); GLUtils.checkError("glPopMatrix");
	}
	
	protected abstract void renderInLocalCoords();
}
