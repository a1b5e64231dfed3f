/*
 * Holds one shared thread pool behind static methods. runAll submits a batch and blocks until
 * every task finishes, awaitIdle waits on the pool's termination, and restart discards the current
 * pool and builds a fresh one.
 */
package app.downloads.ui;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskPool {
    public static int maxPoolSize = 128;
    public static int maxQueueSize = 10000;
    public static int corePoolSize = 25;
    private static int cpuCount = Runtime.getRuntime().availableProcessors();

    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    private static TaskPool instance = new TaskPool();

    private final BlockingQueue queue = new LinkedBlockingQueue();
    private final ThreadPoolExecutor executor;

    private TaskPool() {
        // Core and maximum sizes are both corePoolSize and the queue is unbounded, so at most 25
        // tasks run at once while the rest wait.
        this.executor = new ThreadPoolExecutor(
                corePoolSize, // core pool size
                corePoolSize, // maximum pool size
                1, // keep-alive time
                keepAliveUnit,
                this.queue);
    }

    public static void restart() {
        if (instance != null) {
            // shutdownNow interrupts running tasks and drops queued ones before the replacement
            // pool is installed.
            instance.executor.shutdownNow();
        }
        instance = new TaskPool();
    }

    public static void runAll(ArrayList tasks) {
        try {
            // invokeAll blocks until all tasks complete. An interrupt is printed and swallowed.
            instance.executor.invokeAll(tasks);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void awaitIdle() {
        try {
            // This returns once the pool terminates after a shutdown, or otherwise after 15
            // seconds.
            instance.executor.awaitTermination(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
