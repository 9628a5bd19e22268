/*
 * Keeps two process-wide AccessibilityHolder values; current is a non-final, non-volatile static
 * that reads null until some code assigns it.
 */
package app.functional;

import base.AccessibilityHolder;

/**
 * Shared {@link AccessibilityHolder} instances: one whose three values are all
 * null, and a slot that starts out unset.
 */
public abstract class Sentinels {
    public static final AccessibilityHolder EMPTY = new AccessibilityHolder(null, null, null);

    public static AccessibilityHolder current;
}
