// Stand-in for the Flutter embedding's string attribute types.
package n;

public enum SpanKind {
    SPELLOUT, LOCALE;

    /** 0 for spelled-out text, 1 for a locale, -1 for none. */
    public static int ordinal(SpanKind kind) {
        return kind == null ? -1 : kind.ordinal();
    }
}
