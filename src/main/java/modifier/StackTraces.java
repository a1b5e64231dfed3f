package modifier;

/**
 * Stack trace for exceptions that are thrown to cancel work rather than to report a fault, such
 * as DetachedNodeException: they carry no trace, so filling one in costs nothing.
 */
final class StackTraces {
    private static final StackTraceElement[] EMPTY = new StackTraceElement[0];

    private StackTraces() {
    }

    static StackTraceElement[] getStackTrace() {
        return EMPTY;
    }
}
