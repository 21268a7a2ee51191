/*
 * Runs registered runnables against a caller-supplied frame time, checking every task in insertion
 * order on each call to frame.
 */
package jp.torrerix.util;

import java.util.ArrayList;
import java.util.List;

public class FrameRunner {
    private static class Task {
        public Runnable r = null;
        public long from = 0;
        public long to = 0;
        public boolean done = false;

        public Task(Runnable r, long from, long to) {
            this.r = r;
            this.from = from;
            this.to = to;
        }
    }

    private List<Task> mTasks = null;

    public FrameRunner() {
        mTasks = new ArrayList<Task>();
    }

    public void just(Runnable r, long t) {
        // An end of 0 makes a one-shot task that fires on the first frame at or after t, even a
        // late one.
        mTasks.add(new Task(r, t, 0));
    }

    public void between(Runnable r, long from, long to) {
        mTasks.add(new Task(r, from, to));
    }

    public void frame(long t) {
        for (Task task : mTasks) {
            if (task.done) continue;
            if (t < task.from) continue;

            // A task without an end time runs once and is then marked done.
            if (task.to == 0) {
                task.r.run();
                task.done = true;
            } else if (t < task.to) {
                // Range tasks run on every frame with from <= t < to and are never marked done;
                // from 10, to 20 runs at 10 through 19.
                task.r.run();
            }
        }
    }
}
