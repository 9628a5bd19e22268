/*
 * ExecutorHolder compares and sets each of these fields, as RuntimeTest checks.
 */
package app.future;

/**
 * A result still to come: its value, its waiting threads and its listener.
 */
public class PendingResult {
    public volatile Object value;
    public volatile WaiterNode waiters;
    public volatile ListenerNode listeners;
}
