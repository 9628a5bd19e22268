/*
 * A single abstract method, so a lambda can serve as the callback.
 */
package permissions;

/**
 * Receives the outcome of a runtime permission request.
 */
public interface PermissionCallback {
    void onResult(boolean granted);
}
