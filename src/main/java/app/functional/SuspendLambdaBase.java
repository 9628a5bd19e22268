/*
 * getContext reads completion on every call instead of copying its context, so completion must not
 * be null; intercepted stays null until something assigns it.
 */
package app.functional;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

/**
 * A continuation that resumes its completion; it runs in the completion's context and keeps the
 * intercepted continuation once one is made.
 */
public abstract class SuspendLambdaBase implements Continuation<Object> {
    public final Continuation<Object> completion;
    public Continuation<Object> intercepted;

    public SuspendLambdaBase(Continuation<Object> completion) {
        this.completion = completion;
    }

    @Override
    public CoroutineContext getContext() {
        return completion.getContext();
    }
}
