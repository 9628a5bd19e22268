package app.relay;

import androidx.lifecycle.Lifecycle;

import com.galneria.ptom.ptom.ActionActivity;

/**
 * Runnable that performs one of several deferred actions, chosen by its kind.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object payload;

    public TaskRunnable(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Kind 0 expects an ActionActivity, 1 a J.c_2 and 2 an androidx.lifecycle.m_2. Every other
        // kind casts to io.flutter.plugin.platform.k_2, so a payload of the wrong type throws
        // ClassCastException.
        switch (kind) {
            case 0: {
                ActionActivity self = (ActionActivity) payload;
                // An activity that is already finishing is left alone, so running this twice does
                // no harm.
                if (!self.isFinishing()) self.finish();
                break;
            }
            case 1: {
                J.c_2 engine = (J.c_2) payload;
                engine.b.e.prefetchDefaultFontManager();
                break;
            }
            case 2: {
                androidx.lifecycle.m_2 self = (androidx.lifecycle.m_2) payload;
                androidx.lifecycle.j_2 registry = self.f;
                // ON_PAUSE is dispatched only when b is zero. ON_STOP follows only when a is zero
                // and c records that a pause was dispatched; d then records the stop.
                if (self.b == 0) {
                    self.c = true;
                    registry.a(Lifecycle.Event.ON_PAUSE);
                }
                if (self.a == 0 && self.c) {
                    registry.a(Lifecycle.Event.ON_STOP);
                    self.d = true;
                }
                break;
            }
            default: {
                ((io.flutter.plugin.platform.k_2) payload).d(false);
                break;
            }
        }
    }
}
