/*
 * Plays two clips from one QMD model file through their Players, whose delegate puts events in a
 * queue shared by both. The test starts each clip just before its end to check that one plays once
 * and finishes while the other loops and goes on. It also checks that play at the end does nothing
 * until rewind, and that pausing ends the events.
 */
package jp.torrerix.cg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.obrifen.bocar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QMDTest {
    @Test
    public void clipPlaysOnceOrLoopsAsItsLoopCountSays() throws InterruptedException {
        QMD model = new QMD(RuntimeEnvironment.getApplication().getResources(), R.raw.qmd_cover);
        // Nodes 0 and 1 of the model each carry their own Player.
        Player once = model.createNode(0).getPlayer(), looping = model.createNode(1).getPlayer();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        Player.Delegate delegate = new Player.Delegate() {
            @Override
            public void didFinishPlaying(Player player) {
                events.add((player == once ? "once" : "looping") + " finished");
            }

            @Override
            public void didLoop(Player player) {
                events.add((player == once ? "once" : "looping") + " looped");
            }
        };
        once.setDelegate(delegate);
        looping.setDelegate(delegate);
        // −1 keeps it looping, as the checks after the first two events show.
        looping.setNumberOfLoops(-1);
        // Starting 0.1 s and 0.2 s before the end makes both events arrive well within the 2 s
        // waits.
        once.setCurrentTime(once.getDuration() - 0.1);
        looping.setCurrentTime(looping.getDuration() - 0.2);
        once.play();
        looping.play();

        // The two players run at the same time, so their events are compared as a set and not in
        // order.
        assertEquals(Set.of("once finished", "looping looped"), Set.of(events.poll(2, TimeUnit.SECONDS), events.poll(2, TimeUnit.SECONDS)));
        assertTrue(looping.isPlaying());
        // After wrapping, the looping clip starts again from the beginning.
        assertTrue(looping.getCurrentTime() < 1);
        assertFalse(once.isPlaying());
        // at the end play does nothing until the clip is rewound
        once.play();
        assertFalse(once.isPlaying());
        // A finished clip stays at its full duration, which is why play has no effect there.
        assertEquals(once.getDuration(), once.getCurrentTime(), 0);
        once.rewind();
        once.play();
        assertTrue(once.isPlaying());
        once.pause();
        looping.pause();
        // Once both players are paused, no event arrives within 300 ms.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }
}
