/*
 * Checks, under Robolectric, that a LifecycleHandler drops a delayed runnable whose time passes
 * while it is paused, but still runs one that comes due after resume.
 */
package jp.torrerix.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifecycleHandlerTest {
    @Test
    public void dropsARunnableThatFiresWhilePaused() {
        LifecycleHandler handler = new LifecycleHandler();
        List<String> runs = new ArrayList<>();
        handler.postDelayed(() -> runs.add("due while paused"), 100);
        handler.postDelayed(() -> runs.add("due after resume"), 300);
        handler.onPause();
        // Idling the main looper for 200 ms moves the clock past the 100 ms post while the handler
        // is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        handler.onResume();
        // Another 200 ms brings the clock to 400 ms, past the 300 ms post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("due after resume"), runs);
    }
}
