/*
 * Each step returns a new context and leaves acc untouched, fitting a fold that adds elements one
 * at a time.
 */
package app.context;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * Fold step over a coroutine context. Kind 1 puts each element into the accumulated context, in
 * place of any element with the same key.
 */
public final class ContextFold implements Function2<CoroutineContext, CoroutineContext.Element, CoroutineContext> {
    public final int kind;

    public ContextFold(int kind) {
        this.kind = kind;
    }

    @Override
    public CoroutineContext invoke(CoroutineContext acc, CoroutineContext.Element element) {
        // For an absent key minusKey changes nothing, so the element is simply added.
        return acc.minusKey(element.getKey()).plus(element);
    }
}
