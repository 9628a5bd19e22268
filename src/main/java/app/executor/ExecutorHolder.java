package app.executor;

import app.future.ListenerNode;
import app.future.PendingResult;
import app.future.WaiterNode;
import app.sms.PtoMUtils;

import java.util.concurrent.Executors;

/**
 * Kind 1 holds a plain lock object and starts a fixed pool of four worker
 * threads; any other kind delegates to a new kind 1 holder.
 */
public final class ExecutorHolder extends PtoMUtils {
    public static volatile ExecutorHolder instance;
    public final Object delegate;
    public volatile boolean flag;
    public volatile boolean state;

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

    @Override
    public void putNext(WaiterNode waiter, WaiterNode next) {
        if (delegate instanceof ExecutorHolder) {
            ((ExecutorHolder) delegate).putNext(waiter, next);
            return;
        }
        synchronized (delegate) {
            waiter.next = next;
        }
    }

    @Override
    public void putThread(WaiterNode waiter, Thread thread) {
        if (delegate instanceof ExecutorHolder) {
            ((ExecutorHolder) delegate).putThread(waiter, thread);
            return;
        }
        synchronized (delegate) {
            waiter.thread = thread;
        }
    }

    @Override
    public void updateFlag(boolean value) {
        if (delegate instanceof ExecutorHolder) {
            ((ExecutorHolder) delegate).updateFlag(value);
            return;
        }
        synchronized (delegate) {
            flag = value;
        }
    }

    @Override
    public void updateState(boolean value) {
        if (delegate instanceof ExecutorHolder) {
            ((ExecutorHolder) delegate).updateState(value);
            return;
        }
        synchronized (delegate) {
            state = value;
        }
    }

    /** Sets the listener only while the future has none. */
    @Override
    public boolean compareAndSetListener(PendingResult future, ListenerNode listener) {
        if (delegate instanceof ExecutorHolder) return ((ExecutorHolder) delegate).compareAndSetListener(future, listener);
        synchronized (delegate) {
            if (future.listeners != null) return false;
            future.listeners = listener;
            return true;
        }
    }

    @Override
    public boolean compareAndSetValue(PendingResult future, Object expect, Object update) {
        if (delegate instanceof ExecutorHolder) return ((ExecutorHolder) delegate).compareAndSetValue(future, expect, update);
        synchronized (delegate) {
            if (future.value != expect) return false;
            future.value = update;
            return true;
        }
    }

    @Override
    public boolean compareAndSetWaiters(PendingResult future, WaiterNode expect, WaiterNode update) {
        if (delegate instanceof ExecutorHolder) return ((ExecutorHolder) delegate).compareAndSetWaiters(future, expect, update);
        synchronized (delegate) {
            if (future.waiters != expect) return false;
            future.waiters = update;
            return true;
        }
    }
}
