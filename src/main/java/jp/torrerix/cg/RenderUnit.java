package jp.torrerix.cg;

import android.opengl.GLES10;

/**
 * One element together with the node that holds it.
 */
public class RenderUnit {
	private Element element;
	private Node node;
	
	public RenderUnit(Element element, Node node) {
		this.element = element; this.node = node;
	}
	
	public Node getNode() {
		return node;
	}
	
	/**
	 * Multiplies the node's world transformation onto the current MODELVIEW matrix, renders the
	 * element, and leaves the matrix as it was found.
	 */
	public void render() {
		GLES10.glPushMatrix(); GLUtils.checkError("glPushMatrix");
		GLES10.glMultMatrixf(node.getTransformationToWorld().getGLMatrix(), 0); GLUtils.checkError("glMultMatrixf");
		element.render();
		GLES10.glPopMatrix(); GLUtils.checkError("glPopMatrix");
	}
}
