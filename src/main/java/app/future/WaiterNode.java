/*
 * Linked through next from PendingResult.waiters; ExecutorHolder sets both fields.
 */
package app.future;

/**
 * A thread waiting on a {@link PendingResult}, linked to the next one.
 */
public final class WaiterNode {
    public volatile Thread thread;
    public volatile WaiterNode next;
}
