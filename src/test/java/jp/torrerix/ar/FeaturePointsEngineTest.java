/*
 * Tests FeaturePointsEngine two ways. The first test runs a camera frame through a rear
 * CameraVideoStream into an ARView, whose delegate hands each image to the engine and records both
 * the image and the results it draws. Its checks read the pose through the view's projection. The
 * second test gives hand-made poses to the default Adjuster over two calls. It checks that each
 * tracking id is averaged on its own, and that an id not seen again is dropped once the main
 * looper's clock moves on.
 */
package jp.torrerix.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.Matrix;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.obrifen.bocar.CameraFrames;
import jp.co.obrifen.bocar.R;
import jp.torrerix.math.Matrix4x4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeaturePointsEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void findsItsTargetInACameraFrameAndPlacesItOnTheScreen() {
        // A back-facing camera 0 is registered first, because createRearCameraVideoStream needs a
        // rear camera to open.
        CameraFrames.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraVideoStream stream = CameraVideoStream.createRearCameraVideoStream(context);
        FeaturePointsEngine engine = new FeaturePointsEngine(stream.getCameraProperty());
        FeaturePointsEngine.Target cover = new FeaturePointsEngine.Target(context.getResources(), R.raw.qdb_cover);
        engine.addTarget(cover);
        List<Image> images = new ArrayList<>();
        List<List<FeaturePointsEngine.Result>> drawn = new ArrayList<>();
        ARView<List<FeaturePointsEngine.Result>> view = new ARView<>(context);
        view.setVideoStream(stream);
        // The delegate appends in frame order, so images.get(0) and drawn.get(0) belong to the
        // first frame drawn and drawn.get(1) to the second.
        view.setDelegate(new ARView.SimpleDelegate<List<FeaturePointsEngine.Result>>() {
            @Override
            public List<FeaturePointsEngine.Result> createProcessingResultForImage(ARView<List<FeaturePointsEngine.Result>> v, Image image) {
                images.add(image);
                return engine.detectTargets(image);
            }

            @Override
            public void didRenderPreview(ARView<List<FeaturePointsEngine.Result>> v, List<FeaturePointsEngine.Result> results) {
                drawn.add(results);
            }
        });
        // The stream is started and the surface is created and sized to the frames' 640x480 before
        // the first onDrawFrame, which is the call that takes the pushed frame.
        stream.start();
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 640, 480);

        CameraFrames.push(stream, CameraFrames.frameOf(context.getResources(), R.raw.qdb_cover, 640, 480));
        view.onDrawFrame(null);
        Image image = images.get(0);
        // 640 × 480 × 3 / 2 = 460800 bytes, the size of a full luma plane plus chroma at a quarter
        // resolution for each of its two planes.
        assertEquals("640x480 YUV420 of 460800 bytes", image.getWidth() + "x" + image.getHeight() + " "
                + image.getFormat() + " of " + image.getBytes().length + " bytes");
        assertEquals(1, drawn.get(0).size());
        FeaturePointsEngine.Result result = drawn.get(0).get(0);
        assertSame(cover, result.getTarget());
        // the target, a unit high, fills the view: its centre is the screen's, its lower edge
        // (y 0.5, the target's y going down) the screen's bottom, in front of the camera
        float[] clip = new float[16], centre = new float[4], lowerEdge = new float[4];
        // clip = projection × target pose. A point multiplied by it and divided by its w gives
        // normalised device coordinates, where −1 to 1 spans the screen.
        Matrix.multiplyMM(clip, 0, view.getGLProjection(), 0, result.getGLTransformation(), 0);
        Matrix.multiplyMV(centre, 0, clip, 0, new float[] {0, 0, 0, 1}, 0);
        Matrix.multiplyMV(lowerEdge, 0, clip, 0, new float[] {0, 0.5f, 0, 1}, 0);
        assertEquals(0, centre[0] / centre[3], 1e-5);
        assertEquals(0, centre[1] / centre[3], 1e-5);
        // A positive w puts the centre in front of the camera, and |z/w| < 1 keeps it inside the
        // depth range, so it is not clipped away.
        assertTrue(centre[3] > 0 && Math.abs(centre[2] / centre[3]) < 1);
        // A y of −1 in normalised coordinates is the bottom edge of the view.
        assertEquals(-1, lowerEdge[1] / lowerEdge[3], 1e-5);

        CameraFrames.push(stream, CameraFrames.frameOf(context.getResources(), R.raw.qdb_p2, 640, 480));
        view.onDrawFrame(null);
        // A frame of a different page gives an empty result list for the second draw, not a stale
        // match.
        assertEquals(0, drawn.get(1).size());
        stream.stop();
    }

    @Test
    public void adjusterAveragesEachTrackedTargetByItself() {
        FeaturePointsEngine.Adjuster adjuster = FeaturePointsEngine.Adjuster.createDefaultAdjuster();
        // This first call only gives the adjuster a previous pose for each tracking id. Its output
        // is not checked.
        adjuster.adjustResults(List.of(result(1, 0, 1), result(2, 0, 10)));
        List<FeaturePointsEngine.Result> adjusted = adjuster.adjustResults(List.of(result(1, 90, 3), result(2, 0, 10)));
        // target 1: half way between its two poses; target 2 untouched by target 1's
        Matrix4x4 one = adjusted.get(0).getTransformation();
        // Target 1's z moves from 1 to 3, so (1 + 3) / 2 = 2. Its turn goes from 0° to 90°, so the
        // average is 45°, and cos 45° = sin 45° = √0.5 fills (0,0) and (1,0).
        assertEquals(2, one.get(2, 3), 1e-9);
        assertEquals(Math.sqrt(0.5), one.get(0, 0), 1e-9);
        assertEquals(Math.sqrt(0.5), one.get(1, 0), 1e-9);
        assertEquals(10, adjusted.get(1).getTransformation().get(2, 3), 1e-9);
        // a target no longer seen is dropped once time has gone on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        assertEquals(1, adjuster.adjustResults(List.of(result(1, 0, 1))).size());
    }

    /** A pose turned about the camera's axis and set z in front. */
    private static FeaturePointsEngine.Result result(int trackingId, double degrees, double z) {
        // A turn about z, which the test treats as the camera's viewing axis. The matrix is given
        // row by row, so z ends up at (2, 3).
        double c = Math.cos(Math.toRadians(degrees)), s = Math.sin(Math.toRadians(degrees));
        Matrix4x4 pose = new Matrix4x4(c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, z, 0, 0, 0, 1);
        // Only a tracking id and a pose are set. The last two arguments are null, which is enough
        // for the adjuster.
        return new FeaturePointsEngine.Result(trackingId, pose, null, null);
    }
}
