package app.display;

/**
 * The engine whose display metrics {@code PtoMUtils.updateWindowMetrics} updates.
 */
public interface EngineHolder {
}
