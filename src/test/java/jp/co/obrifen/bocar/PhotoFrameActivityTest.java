/*
 * Checks PhotoFrameActivity's frame swapping, fade, capture button and event flagging by feeding
 * it camera frames and calling the AR view's renderer callbacks by hand. open() registers a back
 * camera, builds the activity and sizes the AR container's first child to 640×480, and see()
 * pushes one frame and draws once. Private quads, their pending textures and the frame quad's
 * colour are read by reflection. Tests pin the date with FakeClock where the event day matters.
 */
package jp.co.obrifen.bocar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import jp.torrerix.ar.ARView;
import jp.torrerix.cg.Image;
import jp.torrerix.cg.Quad;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/** The photo frame, run as Home opens it, with the test playing the camera and the GL thread. */
@RunWith(RobolectricTestRunner.class)
public class PhotoFrameActivityTest {
    private PhotoFrameActivity activity;
    private ARView<?> view;

    @After
    public void resetClock() {
        // Reset even when a test never set the clock, so no pinned date reaches the next test.
        FakeClock.reset();
    }

    private void open() {
        CameraFrames.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        activity = Robolectric.buildActivity(PhotoFrameActivity.class).setup().get();
        view = (ARView<?>) ((ViewGroup) activity.findViewById(R.id.arViewContainer)).getChildAt(0);
        // The surface callbacks run on the test thread. Their 640×480 size matches the frames
        // see() pushes.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 640, 480);
    }

    /** The camera sees the target (0: a blank wall), then the view draws a frame. */
    private void see(int target) {
        // A target of 0 gives a zeroed buffer of 640 × 480 × 3 / 2 = 460800 bytes, one and a half
        // bytes per pixel. Any other id is rendered from that raw resource at the same size.
        byte[] frame = target == 0 ? new byte[640 * 480 * 3 / 2] : CameraFrames.frameOf(activity.getResources(), target, 640, 480);
        CameraFrames.push(view.getVideoStream(), frame);
        view.onDrawFrame(null);
    }

    private Quad quad(String name) {
        return ReflectionHelpers.getField(activity, name);
    }

    /** Whether the quad's texture, not drawn yet, holds the drawable's pixels. */
    private boolean shows(String quad, int drawable) {
        // The texture holds its not-yet-uploaded image in a private field, so its pixels show what
        // the next draw will upload.
        Image pending = ReflectionHelpers.getField(quad(quad).getTexture(), "image");
        return Arrays.equals(new Image(BitmapFactory.decodeResource(activity.getResources(), drawable)).getPixels(), pending.getPixels());
    }

    private int alpha() {
        // Masking with 0xFF keeps the low 8 bits, so the alpha reads as 0–255.
        return quad("mFrameQuad").getColors().get(0).getAlpha() & 0xFF;
    }

    private int button() {
        return activity.findViewById(R.id.cameraButton).getVisibility();
    }

    private static boolean flagged(String event) {
        return MyApplication.getInstance().needToShowEventPhoto(event);
    }

    @Test
    public void flagTargetOnAnEventDaySwapsInItsFrameFadesInAndCaptures() {
        FakeClock.set("2014-04-05T10:00:00");
        open();
        assertEquals(View.GONE, button());

        // One frame of the flag target on the event day flags 20140405 and loads both the
        // background and the event's credit image.
        see(R.raw.will2014_01);
        assertTrue(flagged("20140405"));
        assertTrue(shows("mFrameQuad", R.drawable.frame_bg));
        assertTrue(shows("mCreditQuad", R.drawable.frame_0405));
        see(R.raw.will2014_01);
        see(R.raw.will2014_01);
        // By the third frame the button is shown and the frame quad's alpha has reached 10.
        assertEquals(View.VISIBLE, button());
        assertEquals(10, alpha());

        // the app targets API 19, whose MediaStore takes the file's path (_data); Robolectric's
        // media provider refuses it as API 29+ does, so the resolver only records the row here
        ShadowContentResolver.registerProviderInternal("media", null);
        activity.findViewById(R.id.cameraButton).performClick();
        // One draw after the click is enough for the single file to appear in the storage
        // directory.
        view.onDrawFrame(null);
        File[] saved = MyApplication.getInstance().getStorageDir().listFiles();
        assertEquals(1, saved.length);
        // The name must be BOCAR_, the event date, a dash, six digits and .jpg. The name itself is
        // the failure message.
        assertTrue(saved[0].getName(), saved[0].getName().matches("BOCAR_20140405-\\d{6}\\.jpg"));
        ContentValues row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(saved[0].getAbsolutePath(), row.getAsString(MediaStore.Images.Media.DATA));
    }

    @Test
    public void aFrameDrawnOnTheGlThreadShowsTheButtonOnTheUiThread() throws Exception {
        FakeClock.set("2014-04-05T10:00:00");
        open();
        see(R.raw.will2014_01);
        CameraFrames.push(view.getVideoStream(), CameraFrames.frameOf(activity.getResources(), R.raw.will2014_01, 640, 480));

        // The draw runs on a thread named GLThread and the main looper is idled only afterwards,
        // so a visible button shows the change was handed to the UI thread.
        FutureTask<Void> frame = new FutureTask<Void>(() -> view.onDrawFrame(null), null);
        new Thread(frame, "GLThread").start();
        frame.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, button());
    }

    @Test
    public void noFlagTargetSwapsWithoutTheFlagAndALostTargetFadesOut() {
        FakeClock.set("2014-04-05T10:00:00");
        open();
        see(R.raw.will2014_no_flag);
        assertFalse(flagged("20140405"));
        assertTrue(shows("mCreditQuad", R.drawable.frame_0405));
        see(R.raw.will2014_no_flag);
        see(0);
        // One blank frame after the target does not hide the button yet.
        assertEquals(View.VISIBLE, button());

        // the filter keeps estimating the lost target for 3 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        see(0);
        // After the extra second and one more blank frame, the button is hidden and the alpha has
        // dropped to 5.
        assertEquals(View.GONE, button());
        assertEquals(5, alpha());
    }

    @Test
    public void outsideTheEventsAFlagTargetChangesNothing() {
        // No clock is pinned, so the real date lies outside every event.
        open();
        see(R.raw.will2014_01);
        see(R.raw.will2014_01);
        assertNull(quad("mCreditQuad"));
        assertEquals(View.GONE, button());
        // Every known event is checked, so the flag target set none of them.
        for (EventEntry entry : MyApplication.getInstance().getEventEntries()) {
            assertFalse(entry.name, flagged(entry.name));
        }
    }

    @Test
    public void onTheBoothDaysTheBoothFrameIsSetUpAtResume() {
        FakeClock.set("2014-07-31T10:00:00");
        open();
        // The booth frame is loaded at resume, before any camera frame.
        assertTrue(shows("mCreditQuad", R.drawable.frame_0731));
        see(0);
        assertEquals(View.VISIBLE, button());
        assertFalse(flagged("20140731"));

        // 8/1 has no frame of its own: an empty credit
        FakeClock.set("2014-08-01T10:00:00");
        open();
        // On 8/1 the credit quad is created, but with no texture.
        assertNull(quad("mCreditQuad").getTexture());
        see(0);
        assertEquals(View.VISIBLE, button());
    }

    @Test
    public void aFreshFixNearTheEventOnItsDaySetsTheFlagOnly() {
        FakeClock.set("2014-04-05T10:00:00");
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        ShadowLocationManager locations = shadowOf(manager);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The stored fix is eleven minutes old, and opening the screen with it does not set the
        // flag.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(35.6497, 11 * 60));
        open();
        assertFalse(flagged("20140405"));

        locations.simulateLocation(fix(35.6677, 0)); // 2 km away
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(flagged("20140405"));
        locations.simulateLocation(fix(35.6537, -60)); // 450 m away
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(flagged("20140405"));
        // The fix sets the flag but loads no credit frame.
        assertNull(quad("mCreditQuad"));
    }

    /** A GPS fix on the event's meridian, taken the given seconds ago. */
    private static Location fix(double latitude, int age) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(140.036348);
        // Wall time is counted back from now and elapsed time back from a one-hour mark, so both
        // stamps show the same age. A negative age puts the fix ahead of the clock.
        location.setTime(System.currentTimeMillis() - age * 1000L);
        location.setElapsedRealtimeNanos(Duration.ofHours(1).minusSeconds(age).toNanos());
        return location;
    }
}
