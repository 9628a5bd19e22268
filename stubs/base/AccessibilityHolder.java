// Stand-in for a Flutter embedding value that holds three values.
package base;

public final class AccessibilityHolder {
    public final Object a;
    public final Object b;
    public final Object c;

    public AccessibilityHolder(Object a, Object b, Object c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
