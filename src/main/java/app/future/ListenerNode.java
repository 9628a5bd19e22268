package app.future;

/**
 * A listener registered on a {@link PendingResult}.
 */
public final class ListenerNode {
}
