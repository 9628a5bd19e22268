// Stand-in for AndroidX's LifecycleRegistry: a(event) moves its state.
package androidx.lifecycle;

public final class j_2 {
    public Lifecycle.State state = Lifecycle.State.RESUMED;

    public void a(Lifecycle.Event event) {
        state = event.getTargetState();
    }
}
