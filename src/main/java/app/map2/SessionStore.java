/*
 * Holds the last session id and index in static fields shared across the process; both start null
 * and change only through the setters, which overwrite them without any checks.
 */
package app.map2;

/**
 * Static holder for the current session id and index.
 */
public abstract class SessionStore {
    private static Integer lastSessionIndex;

    public static final Integer getSessionIndex() {
        return lastSessionIndex;
    }
    private static String lastSessionId;

    public static final String getSessionId() {
        return lastSessionId;
    }
    public static final void setSessionId(String value) {
        lastSessionId = value;
    }
    public static final void setSessionIndex(Integer value) {
        lastSessionIndex = value;
    }
}
