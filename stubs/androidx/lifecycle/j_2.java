// Stand-in for AndroidX's LifecycleRegistry: a(event) moves its state.
package androidx.lifecycle;

public final class j_2 {
    public String state = "RESUMED";

    public void a(d_2 event) {
        state = event.target;
    }
}
