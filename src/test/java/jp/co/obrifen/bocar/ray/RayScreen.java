package jp.co.obrifen.bocar.ray;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.obrifen.bocar.CameraFrames;
import jp.co.obrifen.bocar.ray.common.ContentManager;
import jp.co.obrifen.bocar.ray.content.BOCContent;
import jp.torrerix.ar.ARView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device for ARRayActivity: a rear camera, an accelerometer and the network location
 * on; camera frames showing a page target pushed through the camera shadow, each followed by one
 * GL frame of the ARView.
 */
public final class RayScreen {
    public final ActivityController<ARRayActivity> controller;
    public final ARRayActivity activity;
    private final ARView<?> arView;
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    public RayScreen() {
        Context app = RuntimeEnvironment.getApplication();
        CameraFrames.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // the app targets API 19, whose MediaStore takes the file's path (_data); Robolectric's
        // media provider refuses it as API 29+ does, so the resolver only records the row here
        ShadowContentResolver.registerProviderInternal("media", null);
        controller = Robolectric.buildActivity(ARRayActivity.class, new Intent(app, ARRayActivity.class)).setup();
        activity = controller.get();
        arView = ReflectionHelpers.getField(activity, "arView");
        arView.onSurfaceCreated(null, null);
        arView.onSurfaceChanged(null, 640, 480);
    }

    /** n camera frames showing the target (0: a blank page), each drawn, 30 ms apart. */
    public void show(int rawId, int n) {
        byte[] frame = rawId == 0 ? new byte[640 * 480 * 3 / 2] : CameraFrames.frameOf(activity.getResources(), rawId, 640, 480);
        for (int i = 0; i < n; i++) {
            CameraFrames.push(arView.getVideoStream(), frame);
            draw();
            idle(30);
        }
    }

    /** Shows the target until done holds, for at most ms of real time (the players' clocks). */
    public void showUntil(BooleanSupplier done, int rawId, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            show(rawId, 1);
            Thread.sleep(10);
        }
    }

    public void draw() {
        arView.onDrawFrame(null);
    }

    /** The accelerometer reads the device lying still. */
    public void lie() {
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).setTimestamp(System.nanoTime()).build(), accelerometer);
    }

    /** The network provider reports the place. */
    public void locate(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(0);
    }

    /** A tap in the middle of the screen. */
    public void tap() {
        View root = activity.getWindow().getDecorView();
        float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    public <V extends View> V view(int id) {
        return activity.findViewById(id);
    }

    /** The drawable resource the telop shows, after its swap delay; 0 for none. */
    public int telop() {
        idle(400);
        ImageView telop = view(R.id.image_view_telop);
        return telop.getDrawable() == null ? 0 : shadowOf(telop.getDrawable()).getCreatedFromResId();
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public ContentManager content() {
        return ContentManager.getInstance(activity);
    }

    /** The content the manager is showing, or null. */
    public BOCContent current() {
        return ReflectionHelpers.getField(content(), "currentContent");
    }

    public void close() {
        controller.pause().stop().destroy();
    }
}
