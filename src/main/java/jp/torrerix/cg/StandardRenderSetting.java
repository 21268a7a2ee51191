package jp.torrerix.cg;

import android.opengl.GLES10;

/**
 * GL state for one element: blending by source alpha, depth test, and by default an alpha test
 * that drops only fully transparent fragments. Lighting stays off.
 */
public class StandardRenderSetting {
	private StandardRenderSetting() {
		alphaTestEnabled = true;
	}
	
	/**
	 * Each call returns a new setting.
	 */
	public static StandardRenderSetting createStandardSetting() {
		return new StandardRenderSetting();
	}
	
	
	private boolean alphaTestEnabled;
	
	public void setAlphaTestEnabled(boolean enabled) {
		alphaTestEnabled = enabled;
	}
	
	
	void apply() {
		if (alphaTestEnabled) {
			GLES10.glEnable(GLES10.GL_ALPHA_TEST); GLUtils.checkError("glEnable");
			GLES10.glAlphaFunc(GLES10.GL_GREATER, 0); GLUtils.checkError("glAlphaFunc");
		}
		GLES10.glEnable(GLES10.GL_BLEND); GLUtils.checkError("glEnable");
		GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA); GLUtils.checkError("glBlendFunc");
		GLES10.glEnable(GLES10.GL_DEPTH_TEST); GLUtils.checkError("glEnable");
	}
	
	/**
	 * Disables what apply enabled, so the next element starts from GL's defaults.
	 */
	void unapply() {
		GLES10.glDisable(GLES10.GL_DEPTH_TEST); GLUtils.checkError("glDisable");
		GLES10.glDisable(GLES10.GL_BLEND); GLUtils.checkError("glDisable");
		GLES10.glDisable(GLES10.GL_ALPHA_TEST); GLUtils.checkError("glDisable");
	}
}
