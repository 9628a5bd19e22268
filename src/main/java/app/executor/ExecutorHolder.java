package app.executor;

import app.sms.PtoMUtils;

import java.util.concurrent.Executors;

/**
 * Kind 1 holds a plain lock object and starts a fixed pool of four worker
 * threads; any other kind delegates to a new kind 1 holder.
 */
public final class ExecutorHolder extends PtoMUtils {
    public static volatile ExecutorHolder instance;
    public final Object delegate;

    public ExecutorHolder(int kind) {
        super();
        switch (kind) {
            case 1:
                delegate = new Object();
                Executors.newFixedThreadPool(4, new WorkerThreadFactory());
                return;
            default:
                delegate = new ExecutorHolder(1);
                return;
        }
    }
}
