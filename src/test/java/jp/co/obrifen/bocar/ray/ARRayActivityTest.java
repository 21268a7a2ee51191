/*
 * Drives ARRayActivity through RayScreen, which shows a target for a number of frames, taps, draws
 * and idles, and checks the content each recognised page brings up. A page runs an init animation
 * whose state is read by reflection, then a run of telops the user steps through, then the camera
 * button. The tests cover the order pages unlock in, releasing content after the target is lost or
 * the screen is left, capture to a JPEG file, and the page 10 variant picked from a stub weather
 * server's reply. The weather state is a static field, so tearDown resets it.
 */
package jp.co.obrifen.bocar.ray;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import jp.co.obrifen.bocar.ray.common.ContentManager;
import jp.co.obrifen.bocar.ray.common.TargetManager;
import jp.co.obrifen.bocar.ray.content.BOCContent;
import jp.torrerix.cg.Node;
import jp.torrerix.cg.Player;
import jp.torrerix.cg.WebMTextureAnimator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ARRayActivityTest {
    /**
     * Values of the private currentInitAnimateState that state() reads. SCAN holds while the scan
     * movie plays, and DONE once the init animation has finished.
     */
    private static final int SCAN = 1, DONE = 3;

    private RayScreen screen;
    private StubServer server;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.close();
        }
        // Only the weather test starts a server, and only it sets the URL property, so both are
        // undone together.
        if (server != null) {
            server.stop();
            System.clearProperty("bocar.weather.url");
        }
        ARRayActivity.currentWeatherState = 0;
    }

    @Test
    public void pagePlaysItsScanMovieRisesStepsTelopsAndCaptures() throws Exception {
        screen = new RayScreen();
        screen.show(R.raw.qdb_cover, 1);
        screen.tap(); // the cover has no telops
        // Timed from before page 2 appears, to check that the scan state lasts at least as long as
        // the 1 s movie.
        long start = System.nanoTime();
        screen.show(R.raw.qdb_p2, 1);
        BOCContent page = screen.current();
        assertTrue(screen.content().isCurrentContent(TargetManager.PAGE_NUM_2));
        Player scan = ReflectionHelpers.<WebMTextureAnimator>getField(page, "scanAnimator").getPlayer();
        assertEquals(1.0, scan.getDuration(), 0.01);
        assertTrue(scan.isPlaying());
        // The tap leaves screen.telop() at 0.
        screen.tap(); // ignored while the scan movie plays
        assertEquals(0, screen.telop());

        screen.showUntil(() -> state(page) != SCAN, R.raw.qdb_p2, 5000);
        // 1e9 ns is one second, the movie's length, so the state cannot leave SCAN before the
        // movie ends.
        assertTrue(System.nanoTime() - start >= 1e9);
        assertTrue(ReflectionHelpers.<Node>getField(page, "surfaceNode").isEnabled());
        // After the surface rises, the page runs on to DONE. One more frame then puts up the first
        // telop.
        screen.showUntil(() -> state(page) == DONE, R.raw.qdb_p2, 3000);
        screen.show(R.raw.qdb_p2, 1);
        assertEquals(R.drawable.boc_telop_2_1, screen.telop());
        assertEquals(View.VISIBLE, screen.view(R.id.image_view_feed).getVisibility());

        // The feed button, a tap on the telop and a tap on the screen each advance one telop, from
        // 2_1 to 2_5.
        screen.view(R.id.image_view_feed).performClick();
        assertEquals(R.drawable.boc_telop_2_2, screen.telop());
        screen.view(R.id.image_view_telop).performClick();
        assertEquals(R.drawable.boc_telop_2_3, screen.telop());
        screen.tap();
        assertEquals(R.drawable.boc_telop_2_4, screen.telop());
        screen.view(R.id.image_view_feed).performClick();
        assertEquals(R.drawable.boc_telop_2_5, screen.telop());
        View camera = screen.view(R.id.button_camera);
        assertEquals(View.INVISIBLE, camera.getVisibility());
        for (int i = 0; i < 2; i++) { // the end of the telops, and it stays there
            screen.tap();
            screen.telop();
            assertEquals(View.INVISIBLE, screen.view(R.id.image_view_telop).getVisibility());
            assertEquals(View.INVISIBLE, screen.view(R.id.image_view_feed).getVisibility());
            assertEquals(View.VISIBLE, camera.getVisibility());
        }

        camera.performClick();
        // One draw after the click is enough for the insert to be recorded.
        screen.draw();
        ShadowContentResolver resolver = shadowOf(screen.activity.getContentResolver());
        // _data in the recorded insert holds the written file's path, whose folder must be BOCAR.
        File photo = new File(resolver.getInsertStatements().get(0).getContentValues().getAsString("_data"));
        assertEquals("BOCAR", photo.getParentFile().getName());
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file holds JPEG data.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
    }

    @Test
    public void coverFollowsTheDeviceRotation() throws Exception {
        screen = new RayScreen();
        screen.show(R.raw.qdb_cover, 1);
        BOCContent cover = screen.current();
        screen.showUntil(() -> state(cover) == DONE, R.raw.qdb_cover, 3000);
        screen.show(R.raw.qdb_cover, 32); // rests on the page, ready to take off
        screen.lie();
        screen.show(0, 12); // no target: the device's rotation places the model, which circles
        Node circle = ReflectionHelpers.getField(cover, "coverModelNode_2");
        assertTrue(circle.isEnabled());
        // Three seconds without the target still leave the cover as the current content while the
        // model circles.
        RayScreen.idle(3000);
        assertTrue(screen.content().isCurrentContent(TargetManager.PAGE_NUM_COVER));

        screen.show(R.raw.qdb_cover, 1); // the page again: it lands
        // Landing turns the circling node off and the third model node on.
        assertFalse(circle.isEnabled());
        assertTrue(ReflectionHelpers.<Node>getField(cover, "coverModelNode_3").isEnabled());
    }

    @Test
    public void pagesUnlockInScanOrder() {
        screen = new RayScreen();
        int[] targets = {R.raw.qdb_cover, R.raw.qdb_p2, R.raw.qdb_p5, R.raw.qdb_p6, R.raw.qdb_p9, R.raw.qdb_p10,
            R.raw.qdb_p13, R.raw.qdb_p14, R.raw.qdb_p17, R.raw.qdb_p20, R.raw.qdb_p24, R.raw.qdb_secret};
        // Holds the last page's content, so each step can check that it was replaced and released.
        BOCContent previous = null;
        for (int page = 0; page < targets.length; page++) {
            if (page + 1 < targets.length) {
                screen.show(targets[page + 1], 1); // its previous page not achieved yet: ignored
                assertTrue(screen.content().isCurrentContent(page - 1));
            }
            if (targets[page] == R.raw.qdb_secret) { // 30 frames in a row
                // 29 frames leave the previous page current. The 30th, shown just below, unlocks
                // the secret page.
                screen.show(targets[page], 29);
                assertTrue(screen.content().isCurrentContent(page - 1));
            }
            screen.show(targets[page], 1);
            // Loop indices double as content numbers, from cover 0 to secret 11.
            assertTrue("page " + page, screen.content().isCurrentContent(page));
            assertNotSame(previous, screen.current());
            if (previous != null) { // the page it replaced is released
                assertNull(ReflectionHelpers.getField(previous, "rootNode"));
            }
            previous = screen.current();
        }
    }

    @Test
    public void contentIsReleasedThreeSecondsAfterTheTargetIsLostAndWhenLeaving() {
        screen = new RayScreen();
        screen.show(R.raw.qdb_cover, 1);
        screen.show(0, 1);
        // 2.9 s of loss is under the 3 s limit, so seeing the cover again keeps its content.
        RayScreen.idle(2900);
        screen.show(R.raw.qdb_cover, 1); // seen again in time: kept
        screen.show(0, 1);
        RayScreen.idle(1500);
        screen.show(0, 1); // counted from the first frame without it
        RayScreen.idle(1400);
        // 1.5 + 1.4 = 2.9 s since the first blank frame, so it is still showing. 100 ms more
        // reaches 3 s and releases it.
        assertTrue(screen.content().isContentShowing());
        RayScreen.idle(100);
        assertFalse(screen.content().isContentShowing());

        screen.show(R.raw.qdb_cover, 1);
        ContentManager content = screen.content();
        // userLeaving finishes the activity. The reference taken just before shows the content is
        // released once the screen is closed.
        screen.controller.userLeaving();
        assertTrue(screen.activity.isFinishing());
        screen.close();
        screen = null;
        assertFalse(content.isContentShowing());
    }

    @Test
    public void aReleasedPageStopsItsMovie() throws Exception {
        screen = new RayScreen();
        screen.show(R.raw.qdb_cover, 1);
        screen.show(R.raw.qdb_p2, 1);
        BOCContent page = screen.current();
        screen.showUntil(() -> state(page) != SCAN, R.raw.qdb_p2, 5000);
        Player p2_1 = ReflectionHelpers.<WebMTextureAnimator>getField(page, "p2_1Animator").getPlayer();
        assertTrue(p2_1.isPlaying());
        // Losing the target for 3 s releases the page while p2_1 is still playing.
        screen.show(0, 1);
        RayScreen.idle(3000);
        assertFalse(screen.content().isContentShowing());
        assertFalse(p2_1.isPlaying()); // its end would start the loop of the page that is gone
    }

    @Test
    public void opensResumesAndPausesWithoutARearCamera() {
        // No camera is registered here. The test passes if the pause, resume, stop and destroy
        // sequence throws nothing.
        ActivityController<ARRayActivity> controller = Robolectric.buildActivity(ARRayActivity.class).setup();
        controller.pause().resume().pause().stop().destroy();
    }

    @Test
    public void page10ShowsTheRainOrTheClearFlowByTheWeatherAtItsPlace() throws Exception {
        Path conditions = Files.createTempFile("conditions", ".txt");
        conditions.toFile().deleteOnExit();
        // Each line gives a latitude, a longitude and a value for that point. Here a location near
        // the first point yields weather state 1, and one near the second yields state 0.
        Files.writeString(conditions, "35.0,139.0,296\n43.0,141.3,113\n");
        server = new StubServer(conditions.getParent(), conditions).start(0);
        System.setProperty("bocar.weather.url", server.getWeatherUrl());
        screen = new RayScreen();
        // Page 10 unlocks only after page 9, so that achievement is set directly instead of
        // scanning the pages before it.
        TargetManager.getInstance(screen.activity).setAchievementForTarget(TargetManager.PAGE_NUM_9);

        // The location triggers a weather request, and waitForWeather waits until its reply sets
        // the state.
        screen.locate(35.1, 139.1);
        waitForWeather(1);
        screen.show(R.raw.qdb_p10, 1);
        BOCContent page = screen.current();
        screen.showUntil(() -> state(page) == DONE, R.raw.qdb_p10, 6000);
        // With state 1 the page turns the rain nodes on and the clear flow off, and its telops
        // come from the 10_2 series.
        assertTrue(ReflectionHelpers.<Node>getField(page, "rainBaseNode").isEnabled());
        assertFalse(ReflectionHelpers.<Node>getField(page, "p10clearNode").isEnabled());
        screen.show(R.raw.qdb_p10, 1);
        assertEquals(R.drawable.boc_telop_10_2_1, screen.telop());

        screen.locate(43.0, 141.0);
        waitForWeather(0);
        // The new state switches the next tap's telop to the 10_1 series.
        screen.tap();
        assertEquals(R.drawable.boc_telop_10_1_2, screen.telop());
    }

    /** The reply comes back through the main looper. */
    private static void waitForWeather(int state) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s. Each round idles the main looper without advancing
        // time, so a posted reply gets run.
        for (int i = 0; i < 250 && ARRayActivity.currentWeatherState != state; i++) {
            Thread.sleep(20);
            RayScreen.idle(0);
        }
        assertEquals(state, ARRayActivity.currentWeatherState);
    }

    private static int state(BOCContent content) {
        return ReflectionHelpers.<Integer>getField(content, "currentInitAnimateState");
    }
}
