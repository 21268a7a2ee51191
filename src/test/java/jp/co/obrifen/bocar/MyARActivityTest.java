/*
 * Builds the AR scenes with the sceneId extra Home passes, after adding a rear camera with id 0
 * and a front one with id 1. The test stands in for the GL thread by calling the renderer's
 * callbacks itself, and reads the activity's private state (renderer, camera manager, started
 * flag, config) by reflection. A scene feeds frames to the engine only once both the camera runs
 * and the surface size is known, in either order; pausing stops it and releases the camera. The
 * last test calls the helpers the engine uses: saving an image, reading assets and playing sounds.
 */
package jp.co.obrifen.bocar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;

import jp.torrerix.ar.ARViewActivity;
import jp.torrerix.ar.CameraManager;
import jp.torrerix.io.IO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/** The AR scenes as Home opens them, with the test playing the cameras and the GL thread. */
@RunWith(RobolectricTestRunner.class)
public class MyARActivityTest {
    /**
     * Cameras are added before each test; the tests check which id was opened.
     */
    @Before
    public void cameras() {
        CameraFrames.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraFrames.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Returns the controller before any lifecycle step, so each test picks how far to run it.
     */
    private static <T extends ARViewActivity> ActivityController<T> scene(Class<T> type, int sceneId) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("sceneId", sceneId));
    }

    private static GLSurfaceView.Renderer renderer(ARViewActivity activity) {
        // The renderer is read from GLSurfaceView's private mRenderer field.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "glView"), "mRenderer");
    }

    private static CameraManager camera(ARViewActivity activity) {
        return ReflectionHelpers.getField(activity, "cameraManager");
    }

    /** Whether frames go on to the scene engine (nativeStart done, nativeStop not yet). */
    private static boolean started(ARViewActivity activity) {
        return ReflectionHelpers.getField(activity, "started");
    }

    /**
     * Reads an int field of the activity's config, e.g. the sizes the scene was started with.
     */
    private static int config(ARViewActivity activity, String field) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "config"), field);
    }

    @Test
    public void sceneOneFeedsTheRearCameraToTheEngineOnceTheSurfaceIsReady() {
        ActivityController<MyARActivity> controller = scene(MyARActivity.class, 1).setup();
        MyARActivity activity = controller.get();
        CameraManager camera = camera(activity);
        // Setup opened the rear camera, but the preview waits for the GL surface.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(camera.isRunning());

        GLSurfaceView.Renderer renderer = renderer(activity);
        // Called directly with null GL objects, standing in for the GL thread.
        renderer.onSurfaceCreated(null, null);
        // Surface creation starts the camera, but frames reach the engine only once the size is
        // known.
        assertTrue(camera.isRunning());
        assertFalse(started(activity));
        renderer.onSurfaceChanged(null, 1280, 720);
        assertTrue(started(activity));
        assertEquals(1, config(activity, "sceneId"));
        // The engine gets a camera width of 640 and the GL width of 1280 passed in.
        assertEquals(640, config(activity, "width"));
        assertEquals(1280, config(activity, "glWidth"));

        Camera device = camera.getDeviceCamera();
        // Delivers one 640x480 NV21 frame of the cover target through the preview callback, then
        // draws.
        shadowOf(device).invokePreviewCallback(CameraFrames.frameOf(activity.getResources(), R.raw.qdb_cover, 640, 480));
        renderer.onDrawFrame(null);

        // Pausing stops the engine and releases the camera device.
        controller.pause();
        assertFalse(started(activity));
        assertTrue(shadowOf(device).isReleased());
    }

    @Test
    public void aStartAfterThePreviewSurfaceIsDestroyedWaitsForANewOne() {
        MyARActivity activity = scene(MyARActivity.class, 1).setup().get();
        renderer(activity).onSurfaceCreated(null, null);
        CameraManager camera = camera(activity);
        assertTrue(camera.isRunning());

        // Destroying the preview surface stops the camera, and start alone can't run it until
        // surfaceChanged reports a new surface.
        camera.surfaceDestroyed(null);
        assertFalse(camera.isRunning());
        camera.start();
        assertFalse(camera.isRunning());
        camera.surfaceChanged(null, 0, 640, 480);
        assertTrue(camera.isRunning());
    }

    @Test
    public void sceneFourUsesTheFrontCameraAndStartsWhenTheCameraComesAfterTheSurface() {
        // Only create runs here, so the surface is ready first and the engine must wait for the
        // camera that resume opens.
        ActivityController<MyARPortraitActivity> controller = scene(MyARPortraitActivity.class, 4).create();
        MyARPortraitActivity activity = controller.get();
        renderer(activity).onSurfaceCreated(null, null);
        renderer(activity).onSurfaceChanged(null, 720, 1280);
        assertFalse(started(activity));

        controller.start().resume();
        // Scene 4 opened camera 1, the front one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(started(activity));
        assertEquals(4, config(activity, "sceneId"));
    }

    @Test
    public void aReCreationOutOfTheManifestOrientationLeavesTheSceneInert() throws Exception {
        // Re-created in landscape the scene has a camera; in portrait, outside the manifest's
        // orientation, it gets no camera manager and no content views.
        RuntimeEnvironment.setQualifiers("+land");
        assertNotNull(camera(recreated(MyARActivity.class)).getDeviceCamera());

        RuntimeEnvironment.setQualifiers("+port");
        MyARActivity inert = recreated(MyARActivity.class);
        assertNull(camera(inert));
        assertEquals(0, ((ViewGroup) inert.findViewById(android.R.id.content)).getChildCount());
    }

    /** Re-created from saved state, the requested orientation being the manifest's as on a device. */
    private static <T extends ARViewActivity> T recreated(Class<T> type) throws PackageManager.NameNotFoundException {
        ActivityController<T> controller = scene(type, 1);
        T activity = controller.get();
        // The requested orientation is set from the manifest before setup, and the non-null Bundle
        // makes setup run as a re-creation from saved state.
        activity.setRequestedOrientation(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);
        return controller.setup(new Bundle()).get();
    }

    @Test
    public void theHelpersTheEngineCallsSaveToTheGalleryReadAssetsAndPlaySounds() throws IOException {
        MyARActivity activity = scene(MyARActivity.class, 2).setup().get();
        // With the media provider unregistered, the resolver only records the inserted row.
        ShadowContentResolver.registerProviderInternal("media", null); // API 19's MediaStore takes _data
        // A 4x3 image of 12 ints, all 0.
        activity.saveImage(new int[4 * 3], 4, 3);
        File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("BOC-"));
        assertEquals(1, saved.length);
        // The file name is BOC- plus 14 digits.
        assertTrue(saved[0].getName(), saved[0].getName().matches("BOC-\\d{14}\\.jpg"));
        ContentValues row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(saved[0].getPath(), row.getAsString(MediaStore.Images.Media.DATA));

        // loadAssetsData gives the same bytes as reading the asset directly, and null for an asset
        // that doesn't exist.
        assertArrayEquals(IO.getByteArray(activity.getAssets().open("p2.webm")), activity.loadAssetsData("p2.webm"));
        assertNull(activity.loadAssetsData("missing.bin"));

        // the app ships no sound (the engine names them): one it lacks is only logged
        activity.playSound("missing");
    }
}
