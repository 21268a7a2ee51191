/*
 * Checks TexturedRectEngine in BLACK mode with two 2x2 textures as targets. A synthetic frame
 * holding a dark box painted with the top-right texture must be classified as that target. After
 * the box moves between two frames, the default Adjuster must keep the tracking id and return the
 * average of the two x positions.
 */
package jp.torrerix.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TexturedRectEngineTest {
    /** 2x2 textures: dark with one light corner, top right or bottom right. */
    private static final byte[] TOP_RIGHT = {0, (byte) 200, 0, 0}, BOTTOM_RIGHT = {0, 0, 0, (byte) 200};

    @Test
    public void classifiesADarkBoxByItsTargetAndSmoothsItsPose() {
        TexturedRectEngine engine = new TexturedRectEngine(new CameraProperty(640, 480, CameraProperty.Format.LUMINANCE, 45));
        // The box pixels are 0 (dark) and 200 (light) against a background of 255. A threshold of
        // 128 sets the 0 pixels apart from the rest.
        engine.setDetectionMode(RectEngine.DetectionMode.BLACK);
        engine.setDetectionThreshold(128);
        TexturedRectEngine.Target topRight = new TexturedRectEngine.Target(new Image(2, 2, CameraProperty.Format.LUMINANCE, TOP_RIGHT));
        // The bottom-right target is added first, so a match is not just the first target in the
        // list.
        engine.addTarget(new TexturedRectEngine.Target(new Image(2, 2, CameraProperty.Format.LUMINANCE, BOTTOM_RIGHT)));
        engine.addTarget(topRight);
        TexturedRectEngine.Adjuster adjuster = TexturedRectEngine.Adjuster.createDefaultAdjuster();

        // With left = 160 the box covers x 160–479 and y 120–359, which is centred in the 640x480
        // frame.
        List<TexturedRectEngine.Result> first = engine.detectTargets(frame(160));
        assertEquals(1, first.size());
        assertSame(topRight, first.get(0).getTarget());
        adjuster.adjustResults(first);
        // the box moves right: the smoothed pose is half way between the two seen
        List<TexturedRectEngine.Result> second = engine.detectTargets(frame(240));
        TexturedRectEngine.Result smoothed = adjuster.adjustResults(second).get(0);
        // Smoothing keeps the tracking id the engine gave the first sighting.
        assertEquals(first.get(0).getTrackingId(), smoothed.getTrackingId());
        assertSame(topRight, smoothed.getTarget());
        // The (0, 3) entry of the pose is its x translation.
        double x1 = first.get(0).getTransformation().get(0, 3), x2 = second.get(0).getTransformation().get(0, 3);
        assertTrue(x2 > x1);
        assertEquals((x1 + x2) / 2, smoothed.getTransformation().get(0, 3), 1e-9);
    }

    /** A light 640x480 frame with a 320x240 box at (left, 120) showing the top-right texture. */
    private static Image frame(int left) {
        // The frame is filled with 255 first, so only the box is dark.
        byte[] pixels = new byte[640 * 480];
        Arrays.fill(pixels, (byte) 255);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                // Each texel is stretched to a 160×120 block: y / 120 picks the row and x / 160
                // the column. For example, y 10 and x 200 give index 1, the light top-right texel.
                pixels[(120 + y) * 640 + left + x] = TOP_RIGHT[y / 120 * 2 + x / 160];
            }
        }
        return new Image(640, 480, CameraProperty.Format.LUMINANCE, pixels);
    }
}
