// Stand-in for AndroidX's ProcessLifecycleOwner: a started and b resumed counters, c pause sent, d stop sent.
package androidx.lifecycle;

public final class m_2 {
    public int a;
    public int b;
    public boolean c;
    public boolean d;
    public final j_2 f = new j_2();
}
