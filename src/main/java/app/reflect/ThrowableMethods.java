/*
 * Resolves the public addSuppressed method that takes exactly one Throwable, once when the class
 * loads, so callers can invoke it by reflection or take another path when it is null.
 */
package app.reflect;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

/**
 * Looks up {@code Throwable.addSuppressed(Throwable)} by reflection; the field
 * stays null when no such method exists.
 */
public abstract class ThrowableMethods {
    public static final Method addSuppressedMethod;

    static {
        Method[] methods = Throwable.class.getMethods();
        Intrinsics.checkNotNull(methods);

        int length = methods.length;
        int index = 0;
        Method method;
        while (true) {
            if (index < length) {
                method = methods[index];
                if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                    Class[] parameterTypes = method.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                    // A method with zero or several parameters yields null here, which never
                    // equals Throwable.class, so only the single-argument overload matches.
                    Object onlyParameter = parameterTypes.length == 1 ? parameterTypes[0] : null;
                    if (Intrinsics.areEqual(onlyParameter, Throwable.class)) {
                        break;
                    }
                }
                index++;
            } else {
                // Reaching the end of the array without a match leaves the field null.
                method = null;
                break;
            }
        }
        addSuppressedMethod = method;
    }
}
