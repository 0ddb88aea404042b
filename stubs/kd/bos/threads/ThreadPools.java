// Stand-in for the host platform: its thread pools: a task runs once on a background thread.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "thread-pools");
        t.setDaemon(true);
        return t;
    });
    private static final List<Future<?>> STARTED = new ArrayList<>();

    public static synchronized void executeOnce(String name, Runnable task) {
        STARTED.add(POOL.submit(task));
    }

    /** Waits, at most the given seconds each, for the tasks started so far to end. */
    public static void awaitStarted(long seconds) {
        List<Future<?>> started;
        synchronized (ThreadPools.class) {
            started = new ArrayList<>(STARTED);
            STARTED.clear();
        }
        for (Future<?> f : started) {
            try {
                f.get(seconds, TimeUnit.SECONDS);
            } catch (Exception e) {
                // a failed or slow task is the task's own affair; the wait is over
            }
        }
    }
}
