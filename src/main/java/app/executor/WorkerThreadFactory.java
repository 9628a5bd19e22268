/*
 * Each runnable gets a new, default-named thread, marked daemon so idle workers cannot keep the
 * JVM running.
 */
package app.executor;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the daemon worker threads of {@link ExecutorHolder}'s pool.
 */
public final class WorkerThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    }
}
