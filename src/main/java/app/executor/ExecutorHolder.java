/*
 * Implements the PtoMUtils hooks that write waiter links, the flag and state fields, and
 * pending-result fields, with every write done while holding one monitor. A kind 1 holder uses its
 * own plain Object as that monitor. Any other kind wraps a fresh kind 1 holder and sends all
 * locking and field writes to it. Each compareAndSet method does its check and its write inside
 * the same synchronized block, so among concurrent callers with the same expected value exactly
 * one succeeds.
 */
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
                // Any kind other than 1, such as 0, builds a nested kind 1 holder; the recursion
                // stops there because kind 1 never nests again.
                delegate = new ExecutorHolder(1);
                return;
        }
    }

    /** The kind 1 holder whose lock and fields serve this one: itself, or its delegate. */
    private ExecutorHolder lockHolder() {
        return delegate instanceof ExecutorHolder ? (ExecutorHolder) delegate : this;
    }

    @Override
    public void putNext(WaiterNode waiter, WaiterNode next) {
        synchronized (lockHolder().delegate) {
            waiter.next = next;
        }
    }

    @Override
    public void putThread(WaiterNode waiter, Thread thread) {
        synchronized (lockHolder().delegate) {
            waiter.thread = thread;
        }
    }

    @Override
    public void updateFlag(boolean value) {
        ExecutorHolder holder = lockHolder();
        synchronized (holder.delegate) {
            // The write lands on the lock holder's field, not on this object's, so reading flag or
            // state directly on a wrapper instance does not see the update.
            holder.flag = value;
        }
    }

    @Override
    public void updateState(boolean value) {
        ExecutorHolder holder = lockHolder();
        synchronized (holder.delegate) {
            holder.state = value;
        }
    }

    /** Sets the listener only while the future has none. */
    @Override
    public boolean compareAndSetListener(PendingResult future, ListenerNode listener) {
        synchronized (lockHolder().delegate) {
            if (future.listeners != null) return false;
            future.listeners = listener;
            return true;
        }
    }

    @Override
    public boolean compareAndSetValue(PendingResult future, Object expect, Object update) {
        synchronized (lockHolder().delegate) {
            // The comparison is by reference, so an equal but distinct expected object makes the
            // swap fail.
            if (future.value != expect) return false;
            future.value = update;
            return true;
        }
    }

    @Override
    public boolean compareAndSetWaiters(PendingResult future, WaiterNode expect, WaiterNode update) {
        synchronized (lockHolder().delegate) {
            if (future.waiters != expect) return false;
            future.waiters = update;
            return true;
        }
    }
}
