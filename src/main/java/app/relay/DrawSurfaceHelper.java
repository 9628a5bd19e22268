package app.relay;

import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

/**
 * Applies a surface transaction together with the next frame drawn for the
 * attached surface control.
 */
public abstract class DrawSurfaceHelper {
    /**
     * The transaction is applied with the next drawn frame rather than at once, so the surface
     * changes and the frame appear together.
     */
    public static void applyOnDraw(AttachedSurfaceControl control, SurfaceControl.Transaction transaction) {
        control.applyTransactionOnDraw(transaction);
    }
}
