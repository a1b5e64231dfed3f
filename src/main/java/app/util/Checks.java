package app.util;

import android.util.Log;

import io.sentry.Sentry;

import java.util.Objects;

/**
 * Checks of the app's own assumptions. A failed check throws, so the operation stops where the
 * broken assumption is found; logError only logs.
 */
public abstract class Checks {

    private static final String logTag = "Checks";

    public static void check(String message, boolean condition) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void checkNotNull(String message, Object value) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    // Objects.equals, so two nulls are equal.
    public static void checkEqual(Object expected, Object actual) {
        if (!Objects.equals(expected, actual)) {
            throw new IllegalStateException("Expected " + expected + " but was " + actual);
        }
    }

    public static void logError(String message) {
        Log.e(logTag, message);
    }

    // Kept with crash reports, so that a failure while a download runs can be traced to it.
    public static void storeDownloadId(String downloadId) {
        Sentry.setExtra("sync_download_id", downloadId);
    }
}
