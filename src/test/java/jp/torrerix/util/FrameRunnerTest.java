/*
 * Steps a FrameRunner through frame times 50 to 250 and checks which of its registered tasks fire
 * at which frames.
 */
package jp.torrerix.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FrameRunnerTest {
    @Test
    public void justRunsOnceFromItsTimeAndBetweenOnEachFrameBeforeItsEnd() {
        FrameRunner runner = new FrameRunner();
        List<String> runs = new ArrayList<>();
        long[] now = new long[1];
        runner.just(() -> runs.add("just " + now[0]), 100);
        runner.between(() -> runs.add("between " + now[0]), 100, 200);
        for (long t : new long[] {50, 120, 150, 200, 250}) {
            now[0] = t;
            runner.frame(t);
        }
        // Nothing fires at 50; just fires only at 120, the first frame past 100; between fires at
        // 120 and 150 but not at its end, 200.
        assertEquals(List.of("just 120", "between 120", "between 150"), runs);
    }
}
