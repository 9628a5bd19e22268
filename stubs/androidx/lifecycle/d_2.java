// Stand-in for AndroidX's Lifecycle.Event, with the state each event moves to.
package androidx.lifecycle;

public enum d_2 {
    ON_PAUSE("STARTED"), ON_STOP("CREATED");

    public final String target;

    d_2(String target) {
        this.target = target;
    }
}
