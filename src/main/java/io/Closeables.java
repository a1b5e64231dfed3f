/*
 * Closes a resource for a try block, either letting a close failure propagate or attaching it as
 * suppressed to an exception that is already in flight.
 */
package io;

import exceptions.Exceptions;

import java.io.Closeable;

public abstract class Closeables {
    public static final void closeAndSuppress(Closeable closeable, Throwable th) {
        try {
            if (closeable != null) {
                // With no primary failure, a close exception propagates on its own.
                if (th == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                } catch (Throwable th2) {
                    // Keeps the original failure primary and records the close failure on it
                    // instead of replacing it.
                    Exceptions.addSuppressed(th, th2);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows without wrapping, so a checked IOException from close reaches callers
            // undeclared.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
