package exceptions;

public abstract class Exceptions {
    /**
     * Attaches suppressed to th, as Kotlin's Throwable.addSuppressed does: a throwable is never
     * attached to itself.
     */
    public static void addSuppressed(Throwable th, Throwable suppressed) {
        kotlin.ExceptionsKt.addSuppressed(th, suppressed);
    }
}
