package jp.co.obrifen.bocar;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.hardware.Camera;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import jp.torrerix.ar.VideoStream;
import jp.torrerix.io.IO;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device's camera for tests: a camera of the given facing, and NV21 preview frames
 * that show a recognition target (a PGM raw resource) over the whole picture.
 */
public final class CameraFrames {
    private CameraFrames() {}

    public static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** A w×h NV21 frame whose luminance is the target's PGM image scaled to the frame. */
    public static byte[] frameOf(Resources resources, int rawId, int w, int h) {
        byte[] pgm;
        try (InputStream in = resources.openRawResource(rawId)) {
            pgm = IO.getByteArray(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String[] header = new String(pgm, 0, 32).split("\\s+");
        int pw = Integer.parseInt(header[1]), ph = Integer.parseInt(header[2]);
        int offset = pgm.length - pw * ph;
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                frame[y * w + x] = pgm[offset + (y * ph / h) * pw + x * pw / w];
            }
        }
        return frame;
    }

    /** Delivers a frame through the camera shadow of the stream's open camera. */
    public static void push(VideoStream stream, byte[] frame) {
        Camera camera = ReflectionHelpers.getField(stream, "camera");
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
