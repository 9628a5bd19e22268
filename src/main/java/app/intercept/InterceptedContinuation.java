/*
 * Resuming hands the work to the dispatcher rather than running it on the caller's thread; the
 * context is always the wrapped continuation's.
 */
package app.intercept;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Resumes a continuation on its dispatcher.
 */
public final class InterceptedContinuation implements Continuation<Object> {
    public final CoroutineDispatcher dispatcher;
    public final Continuation<Object> continuation;

    public InterceptedContinuation(CoroutineDispatcher dispatcher, Continuation<Object> continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
    }

    @Override
    public CoroutineContext getContext() {
        return continuation.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        // The result is captured and delivered only when the dispatcher runs the task, possibly
        // later and on another thread.
        dispatcher.dispatch(getContext(), () -> continuation.resumeWith(result));
    }
}
