/*
 * Keeps a failure as a value; the final field fixes the exception at construction.
 */
package app.result;

/**
 * A result that holds the exception it failed with.
 */
public final class FailedResult {
    public final Throwable exception;

    public FailedResult(Throwable exception) {
        this.exception = exception;
    }
}
