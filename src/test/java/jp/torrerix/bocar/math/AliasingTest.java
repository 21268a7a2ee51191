/*
 * Checks that the math helpers give correct results when the destination array is also one of the
 * operands: a cross product, a camera projection applied to a vector, and a rotation squared in
 * place.
 */
package jp.torrerix.bocar.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AliasingTest {
    @Test
    public void resultsLandInADestThatIsAnOperand() {
        double[] a = {1, 0, 0};
        // (1,0,0) × (0,1,0) = (0,0,1). It is written over a, and a itself is returned.
        assertSame(a, Vector3.getCrossProduct(a, new double[] {0, 1, 0}, a));
        assertArrayEquals(new double[] {0, 0, 1}, a, 0);

        // focal length 240 px, principal point (320, 240); w stays
        double[] camera = Matrix3x4.createCameraProjectionMatrix(90, 640, 480), v = {1, -1, 2, 1};
        assertSame(v, Matrix3x4.multiplyByVector(camera, v, v));
        // 240·1 + 320·2 = 880 and 240·(−1) + 240·2 = 240, which are computed from v before v is
        // overwritten.
        assertArrayEquals(new double[] {880, 240, 2, 1}, v, 1e-9);

        // a quarter turn about z, squared in place: a half turn
        double[] r = Matrix3x3.getRotationMatrix(Math.PI / 2, new double[] {0, 0, 2}, Matrix3x3.createMatrix());
        Matrix3x3.multiply(r, r, r);
        assertArrayEquals(new double[] {-1, 0, 0, 0, -1, 0, 0, 0, 1}, r, 1e-12);
    }
}
