/*
 * Tests the scene graph in jp.torrerix.cg. Node must compose scale, turns and a translation into
 * one local transformation. A node's world transformation must follow every change to its
 * ancestors and a change of parent. A texture set on a Surface after it is created must set the
 * texture coordinates it draws with.
 */
package jp.torrerix.cg;

import static org.junit.Assert.assertArrayEquals;

import java.nio.FloatBuffer;

import jp.torrerix.math.IllegalDirectionVectorException;
import jp.torrerix.math.Matrix4x4;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class NodeTest {
    @Test
    public void translationAfterScaleAndTurnsStaysUnscaledAsPageThirteenSetsItsModel() throws IllegalDirectionVectorException {
        Node model = new Node();
        model.scale(0.016);
        model.rotateInDegrees(90, 1.0, 0.0, 0.0);
        model.rotateInDegrees(-90, 0.0, 0.0, 1.0);
        // The translation is checked as given, not scaled by 0.016 nor turned, so it acts as the
        // outermost step.
        model.translate(-0.1, -0.17, 0.19);
        // the origin lands at the offset, the model's up (y) stands out of the page (z), its x
        // points down the page (-y)
        assertColumn(model.getTransformation(), 3, -0.1, -0.17, 0.19);
        // Column 1 is where the model's y axis lands: 0.016 long, along z.
        assertColumn(model.getTransformation(), 1, 0, 0, 0.016);
        assertColumn(model.getTransformation(), 0, 0, -0.016, 0);
    }

    @Test
    public void worldTransformationFollowsItsParents() {
        Node root = new Node(), parent = new Node(), sibling = new Node(), child = new Node();
        root.addChild(parent);
        parent.addChild(sibling);
        parent.addChild(child);
        child.translate(1, 0, 0);
        // With no other transforms, the world offset is just the child's own translation.
        assertColumn(child.getTransformationToWorld(), 3, 1, 0, 0);

        parent.scale(2);
        // Asking for the sibling's world transformation in between must not leave the child with a
        // value from before the parent's scale.
        sibling.getTransformationToWorld();
        // The parent's scale of 2 doubles the child's offset of 1.
        assertColumn(child.getTransformationToWorld(), 3, 2, 0, 0);
        root.translate(0, 0, 5);
        assertColumn(child.getTransformationToWorld(), 3, 2, 0, 5);
        child.removeFromParent();
        root.addChild(child);
        // Moved up under root, the child loses the parent's scale of 2: x is back to 1 and root's
        // z of 5 remains.
        assertColumn(child.getTransformationToWorld(), 3, 1, 0, 5);
    }

    @Test
    public void aTextureSetAfterCreationReachesTheCoordinatesDrawn() {
        Surface surface = new Surface(1, 1);
        surface.setTexture(new Texture(new Image(64, 48, new Color(0, 0, 0, 255))));
        // what glTexCoordPointer gets: (u, v) of the four corners, v flipped, a 64x48 image in a
        // 64x64 texture
        float[] drawn = new float[8];
        ((FloatBuffer) ReflectionHelpers.getField(surface, "texCoordBuffer")).get(0, drawn);
        // 48 / 64 = 0.75 is the largest v, and it comes first because v is flipped.
        assertArrayEquals(new float[] {0, 0.75f, 1, 0.75f, 0, 0, 1, 0}, drawn, 0);
    }

    private static void assertColumn(Matrix4x4 m, int column, double... expected) {
        // Only the three upper rows are compared, within 1e-12.
        assertArrayEquals(expected, new double[] {m.get(0, column), m.get(1, column), m.get(2, column)}, 1e-12);
    }
}
