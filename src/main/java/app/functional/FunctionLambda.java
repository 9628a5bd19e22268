/*
 * Fixes the lambda arity at two, and gives a toString that names the lambda's first generic
 * interface when there is no completion.
 */
package app.functional;

import kotlin.coroutines.Continuation;

import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Intrinsics;

/**
 * Base for lambdas of arity two that run on top of {@link SuspendLambdaBase}.
 */
public abstract class FunctionLambda extends SuspendLambdaBase implements FunctionBase<Object> {
    public FunctionLambda(Continuation completion) {
        super(completion);
    }

    public final int arity = 2;

    @Override
    public final int getArity() {
        return arity;
    }

    /**
     * Without a completion, renders the implemented function interface with the
     * {@code kotlin.jvm.functions.} prefix stripped.
     */
    @Override
    public final String toString() {
        if (completion != null) return super.toString();
        String result = getClass().getGenericInterfaces()[0].toString();
        if (result.startsWith("kotlin.jvm.functions.")) {
            // 21 is the exact length of the kotlin.jvm.functions. prefix, so a rendering such as
            // kotlin.jvm.functions.Function2<A, B> becomes Function2<A, B>.
            result = result.substring(21);
        }
        Intrinsics.checkNotNullExpressionValue(result, "renderLambdaToString(...)");
        return result;
    }
}
