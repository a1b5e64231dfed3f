/*
 * A cancellation that signals that a Modifier.Node was detached.
 */
package modifier;

import java.util.concurrent.CancellationException;

final class DetachedNodeException extends CancellationException {
    public DetachedNodeException() {
        super("The Modifier.Node was detached");
    }

    @Override
    public Throwable fillInStackTrace() {
        // Uses the trace from StackTraces.getStackTrace instead of the usual native capture.
        setStackTrace(StackTraces.getStackTrace());
        return this;
    }
}
