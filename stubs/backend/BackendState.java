package backend;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in backend's state, in memory only; BackendServer.start() begins with an empty one.
 */
public final class BackendState {

    /** An app whose c_ver is below this gets TooOldApplicationVersion. */
    public static volatile int minimumAppVersion = 0;

    /** MQTT client certificate id issued to each installation id (query parameter i). */
    private static final Map<String, String> certificates = new HashMap<>();

    private static final Gson GSON = new Gson();

    private BackendState() {
    }

    /** The object as JSON text; Gson, so that it also runs outside Robolectric. */
    static String json(Object value) {
        return GSON.toJson(value);
    }

    static synchronized void reset() {
        minimumAppVersion = 0;
        certificates.clear();
    }

    /** The installation's certificate id, issued on its first settings sync. */
    static synchronized String certificateId(String installationId) {
        return certificates.computeIfAbsent(String.valueOf(installationId), id -> UUID.randomUUID().toString());
    }
}
