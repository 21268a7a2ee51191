/*
 * Builds a flat grid mesh on the unit square centred at the origin (x and y from -0.5 to 0.5, z =
 * 0) with normals along +z, and draws it through OpenGL ES 1.0 client arrays. The constructor
 * creates a triangle-strip index buffer and direct native-order vertex, normal, color and
 * texture-coordinate buffers. The fixed-size Java lists are the editable model: callers change
 * their elements, and privateRefreshBuffers copies every list into the buffers that GL reads.
 * Texture coordinates track the texture's maximum U and V, and renderInLocalCoords rescales them
 * before enabling the arrays, issuing one strip draw and disabling the arrays again.
 */
package jp.torrerix.cg;

import android.opengl.GLES10;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;

public class Surface extends Element {
	private int numberOfXSubdivisions, numberOfYSubdivisions;
	private int numberOfIndices;
	private ShortBuffer indices;
	
	private int numberOfVertices;
	private FloatBuffer vertexBuffer, normalBuffer;
	private ByteBuffer colorBuffer;
	private FloatBuffer texCoordBuffer;
	
	private List<Vector3> vertices;
	private List<Vector3> normals;
	private List<Color> colors;
	private List<Vector2> texCoords;
	
	public Surface(int numberOfXSubdivisions, int numberOfYSubdivisions) {
		this(numberOfXSubdivisions, numberOfYSubdivisions, new Color(0xff, 0xff, 0xff, 0xff));
	}
	
	public Surface(int numberOfXSubdivisions, int numberOfYSubdivisions, Color color) {
		this(numberOfXSubdivisions, numberOfYSubdivisions, color, null);
	}
	
	public Surface(int numberOfXSubdivisions, int numberOfYSubdivisions, Texture texture) {
		this(numberOfXSubdivisions, numberOfYSubdivisions, new Color(0xff, 0xff, 0xff, 0xff), texture);
	}
	
	public Surface(int numberOfXSubdivisions, int numberOfYSubdivisions, Color color, Texture texture) {
		super.setSetting(StandardRenderSetting.createStandardSetting());
		this.numberOfXSubdivisions = numberOfXSubdivisions;
		this.numberOfYSubdivisions = numberOfYSubdivisions;
		
		// Triangle strip indices, row direction alternating so that rows connect
		numberOfIndices = (this.numberOfXSubdivisions + 1) * this.numberOfYSubdivisions * 2;
		// Two bytes per short index; native order is used because GL reads these direct buffers as
		// raw memory.
		ByteBuffer indicesBuffer = ByteBuffer.allocateDirect(numberOfIndices * 2);
		indicesBuffer.order(ByteOrder.nativeOrder());
		indices = indicesBuffer.asShortBuffer();
		for (int y = 0; y < this.numberOfYSubdivisions; y++) {
			// Rows alternate direction so each row starts at the vertex where the previous one
			// ended: with 2 by 2 subdivisions row 0 gives 2,5,1,4,0,3 and row 1 gives 3,6,4,7,5,8,
			// joined through degenerate triangles.
			if (y % 2 == 1) {
				for (int x = 0; x <= this.numberOfXSubdivisions; x++) {
					indices.put((short)((this.numberOfXSubdivisions + 1) * y + x));
					indices.put((short)((this.numberOfXSubdivisions + 1) * (y + 1) + x));
				}
			} else {
				for (int x = this.numberOfXSubdivisions; x >= 0; x--) {
					indices.put((short)((this.numberOfXSubdivisions + 1) * y + x));
					indices.put((short)((this.numberOfXSubdivisions + 1) * (y + 1) + x));
				}
			}
		}
		
		numberOfVertices = (this.numberOfXSubdivisions + 1) * (this.numberOfYSubdivisions + 1);
		// Three floats of four bytes each per vertex.
		ByteBuffer vertexBuffer = ByteBuffer.allocateDirect(numberOfVertices * 3 * 4);
		vertexBuffer.order(ByteOrder.nativeOrder());
		this.vertexBuffer = vertexBuffer.asFloatBuffer();
		ByteBuffer normalBuffer = ByteBuffer.allocateDirect(numberOfVertices * 3 * 4);
		normalBuffer.order(ByteOrder.nativeOrder());
		this.normalBuffer = normalBuffer.asFloatBuffer();
		// Four unsigned bytes (RGBA) per vertex; byte order does not matter for single bytes.
		colorBuffer = ByteBuffer.allocateDirect(numberOfVertices * 4);
		ByteBuffer textureCoordBuffer = ByteBuffer.allocateDirect(numberOfVertices * 2 * 4);
		textureCoordBuffer.order(ByteOrder.nativeOrder());
		texCoordBuffer = textureCoordBuffer.asFloatBuffer();
		
		List<Vector3> vertices = new ArrayList<Vector3>(numberOfVertices);
		List<Vector3> normals = new ArrayList<Vector3>(numberOfVertices);
		List<Color> colors = new ArrayList<Color>(numberOfVertices);
		List<Vector2> texCoords = new ArrayList<Vector2>(numberOfVertices);
		
		for (int y = 0; y <= this.numberOfYSubdivisions; y++) {
			for (int x = 0; x <= this.numberOfXSubdivisions; x++) {
				// Grid positions run row by row, x fastest, which is the order the index formula
				// (nx + 1) * y + x assumes.
				vertices.add(new Vector3((double)x / this.numberOfXSubdivisions - 0.5, (double)y / this.numberOfYSubdivisions - 0.5, 0));
				normals.add(new Vector3(0, 0, 1));
			}
		}
		
		for (int i = 0; i < numberOfVertices; i++) {
			// Placeholders; privateSetColor overwrites every color at the end of the constructor.
			colors.add(new Color(0, 0, 0, 0));
			texCoords.add(new Vector2());
		}
		
		// The lists cannot change size, but their elements stay mutable and are what
		// refreshBuffers copies.
		this.vertices = Collections.unmodifiableList(vertices);
		this.normals = Collections.unmodifiableList(normals);
		this.colors = Collections.unmodifiableList(colors);
		this.texCoords = Collections.unmodifiableList(texCoords);
		
		// NaN means no texture scale has been applied yet, which makes updateTextureCoords rebuild
		// from the grid.
		maxU = Float.NaN;
		maxV = Float.NaN;
		
		this.texture = texture;
		// Without a texture this does nothing and every coordinate stays at the default Vector2.
		updateTextureCoords();
		
		privateSetColor(color);
		privateRefreshBuffers();
	}
	
	public List<Vector3> getVertices() {
		return vertices;
	}
	
	public List<Vector3> getNormals() {
		return normals;
	}
	
	public List<Color> getColors() {
		return colors;
	}
	
	public List<Vector2> getTexCoords() {
		return texCoords;
	}
	
	
	private Texture texture;
	
	public Texture getTexture() {
		return texture;
	}
	
	public void setTexture(Texture texture) {
		// Coordinates change only when the new texture's max U or V differs from the cached scale.
		this.texture = texture;
		updateTextureCoords();
	}
	
	
	private float maxU, maxV;
	
	/**
	 * When the previous scale is 0 or NaN, coordinates are rebuilt from the grid with v flipped,
	 * so row 0 gets maxV and the top row 0. Otherwise they are rescaled, keeping offsets from
	 * setTextureCoords: maxU going from 0.5 to 1.0 doubles every u.
	 * Either way the buffers are refreshed, so the new coordinates reach GL.
	 */
	private void updateTextureCoords() {
		if (texture != null) {
			Texture texture = getTexture();
			float u = texture.getMaxU(), v = texture.getMaxV();
			// Same scale as last time means nothing to redo, so the per-frame call from
			// renderInLocalCoords is cheap.
			if (maxU != u || maxV != v) {
				// A zero scale is also rebuilt from the grid, because the rescale branch would
				// divide by it.
				if (maxU == 0 || maxV == 0 || Double.isNaN(maxU) || Double.isNaN(maxV)) {
					Iterator<Vector2> texCoordIterator = texCoords.iterator();
					for (int y = 0; y <= numberOfYSubdivisions; y++) {
						for (int x = 0; x <= numberOfXSubdivisions; x++) {
							Vector2 texCoord = texCoordIterator.next();
							texCoord.x = (double)x / numberOfXSubdivisions * u;
							texCoord.y = (1 - (double)y / numberOfYSubdivisions) * v;
						}
					}
				} else {
					for (Vector2 texCoord : texCoords) {
						texCoord.x = texCoord.x * u / maxU;
						texCoord.y = texCoord.y * v / maxV;
					}
				}
				maxU = u;
				maxV = v;
				privateRefreshBuffers();
			}
		}
	}
	
	
	private void privateSetColor(Color color) {
		// Each vertex keeps its own Color object, which is updated in place.
		for (Color vertexColor : colors) {
			vertexColor.setColor(color);
		}
		privateRefreshBuffers();
	}
	
	public void setColor(Color color) {
		privateSetColor(color);
	}
	
	/**
	 * Rows are flipped in v, and the buffers are not refreshed here, so refreshBuffers must
	 * follow: offset 0.25 and width 0.5 with 2 x subdivisions give u = 0.25, 0.5, 0.75. A later
	 * texture with different max U or V rescales these values.
	 */
	public void setTextureCoords(float uOffset, float vOffset, float uWidth, float vHeight) {
		Iterator<Vector2> texCoordIterator = texCoords.iterator();
		for (int y = 0; y <= numberOfYSubdivisions; y++) {
			for (int x = 0; x <= numberOfXSubdivisions; x++) {
				Vector2 texCoord = texCoordIterator.next();
				texCoord.x = (double)x / numberOfXSubdivisions * uWidth + uOffset;
				texCoord.y = (1 - (double)y / numberOfYSubdivisions) * vHeight + vOffset;
			}
		}
	}
	
	/**
	 * Rewinds each buffer and rewrites every value in list order, leaving positions at the end;
	 * the render code rewinds again before handing buffers to GL.
	 */
	public void privateRefreshBuffers() {
		vertexBuffer.position(0);
		for (Vector3 vertex : vertices) {
			vertexBuffer.put((float)vertex.x);
			vertexBuffer.put((float)vertex.y);
			vertexBuffer.put((float)vertex.z);
		}
		normalBuffer.position(0);
		for (Vector3 normal : normals) {
			normalBuffer.put((float)normal.x);
			normalBuffer.put((float)normal.y);
			normalBuffer.put((float)normal.z);
		}
		colorBuffer.position(0);
		for (Color color : colors) {
			colorBuffer.put(color.getRed());
			colorBuffer.put(color.getGreen());
			colorBuffer.put(color.getBlue());
			colorBuffer.put(color.getAlpha());
		}
		texCoordBuffer.position(0);
		for (Vector2 texCoord : texCoords) {
			texCoordBuffer.put((float)texCoord.x);
			texCoordBuffer.put((float)texCoord.y);
		}
	}
	
	public void refreshBuffers() {
		privateRefreshBuffers();
	}
	
	@Override
	protected void renderInLocalCoords() {
		// Applied first so a texture whose size changed since the last frame gets rescaled,
		// refreshed coordinates before drawing.
		updateTextureCoords();
		Texture texture = getTexture();
		GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY); GLUtils.checkError("glEnableClientState");
		// position(0) returns the same buffer rewound, so GL reads from the first vertex.
		GLES10.glVertexPointer(3, GLES10.GL_FLOAT, 0, vertexBuffer.position(0)); GLUtils.checkError("glVertexPointer");
		GLES10.glEnableClientState(GLES10.GL_NORMAL_ARRAY); GLUtils.checkError("glEnableClientState");
		GLES10.glNormalPointer(GLES10.GL_FLOAT, 0, normalBuffer.position(0)); GLUtils.checkError("glNormalPointer");
		if (texture != null) {
			GLES10.glEnable(GLES10.GL_TEXTURE_2D); GLUtils.checkError("glEnable");
			texture.prepare();
			GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY); GLUtils.checkError("glEnableClientState");
			GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, texCoordBuffer.position(0)); GLUtils.checkError("glTexCoordPointer");
		}
		GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY); GLUtils.checkError("glEnableClientState");
		// Four unsigned bytes per vertex, matching the RGBA layout written into colorBuffer.
		GLES10.glColorPointer(4, GLES10.GL_UNSIGNED_BYTE, 0, colorBuffer.position(0)); GLUtils.checkError("glColorPointer");
		GLES10.glDrawElements(GLES10.GL_TRIANGLE_STRIP, numberOfIndices, GLES10.GL_UNSIGNED_SHORT, indices.position(0)); GLUtils.checkError("glDrawElements");
		// Texture state is switched off even when no texture was used, so every array this method
		// enables is disabled again for the next element.
		GLES10.glDisableClientState(GLES10.GL_COLOR_ARRAY); GLUtils.checkError("glDisableClientState");
		GLES10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY); GLUtils.checkError("glDisableClientState");
		GLES10.glDisable(GLES10.GL_TEXTURE_2D); GLUtils.checkError("glDisable");
		GLES10.glDisableClientState(GLES10.GL_NORMAL_ARRAY); GLUtils.checkError("glDisableClientState");
		GLES10.glDisableClientState(GLES10.GL_VERTEX_ARRAY); GLUtils.checkError("glDisableClientState");
	}
}
