package app.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared background pool: AsyncTasks run on it through getExecutor(), plain work
 * through execute().
 */
public final class ThreadPools {

    /**
     * A cached pool grows a thread for each waiting task and reuses idle ones, so tasks never
     * queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private ThreadPools() {
    }

    public static Executor getExecutor() {
        return EXECUTOR;
    }

    public static Executor executor() {
        return getExecutor();
    }

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    /**
     * Runs on the given executor, not on the shared pool.
     */
    public static void execute(Executor executor, Runnable runnable) {
        executor.execute(runnable);
    }
}
