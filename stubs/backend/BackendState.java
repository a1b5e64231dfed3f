package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in backend's state, in memory only; BackendServer.start() begins with an empty one.
 */
public final class BackendState {

    /** An app whose c_ver is below this gets TooOldApplicationVersion. */
    public static volatile int minimumAppVersion = 0;

    /**
     * The customisation (kscust_name) that the settings sync hands the app with its annotation
     * icons and colours, or null for the app's own look.
     */
    public static volatile String customName = null;

    /** A coupon: its description and the end of its offer (ms since the epoch). */
    public record Coupon(String description, long expirationDate) {
    }

    /** The coupon codes /m/cc/ knows; none unless a test adds one. */
    public static final Map<String, Coupon> coupons = new ConcurrentHashMap<>();

    /** MQTT client certificate id issued to each installation id (query parameter i). */
    private static final Map<String, String> certificates = new HashMap<>();

    private static final Gson GSON = new Gson();

    /**
     * Each user's synced rows: table name, then row id, then the row as a journal entry (the
     * SyncData field names in snake case, its timestamp the journal sequence that last changed it).
     */
    private static final Map<String, Map<String, Map<String, JsonObject>>> syncRows = new HashMap<>();

    /** The last journal sequence handed out; journals are asked for "since" one of these. */
    private static long journalSequence;

    /** An upload: its user, the file put to its URL and, once done, its result. */
    static final class Upload {
        final String userId;
        byte[] file;
        String result;

        Upload(String userId) {
            this.userId = userId;
        }
    }

    /** A download: its type (journal or db), its file and the last journal sequence it holds. */
    record Download(String type, byte[] data, long lastTimestamp) {
    }

    /** Uploads and downloads by id; used only under this class's lock. */
    static final Map<String, Upload> uploads = new HashMap<>();
    static final Map<String, Download> downloads = new HashMap<>();

    private BackendState() {
    }

    /** The object as JSON text; Gson, so that it also runs outside Robolectric. */
    static String json(Object value) {
        return GSON.toJson(value);
    }

    static synchronized void reset() {
        minimumAppVersion = 0;
        customName = null;
        coupons.clear();
        certificates.clear();
        syncRows.clear();
        journalSequence = 0;
        uploads.clear();
        downloads.clear();
    }

    /** The installation's certificate id, issued on its first settings sync. */
    static synchronized String certificateId(String installationId) {
        return certificates.computeIfAbsent(String.valueOf(installationId), id -> UUID.randomUUID().toString());
    }

    /** A user's rows of one table by id, kept as their journal entries; changed only under this class's lock. */
    public static synchronized Map<String, JsonObject> syncRows(String userId, String table) {
        return syncRows.computeIfAbsent(userId, id -> new HashMap<>()).computeIfAbsent(table, t -> new LinkedHashMap<>());
    }

    /** Stamps the row with the next journal sequence and puts it in the owner's journal table. */
    static synchronized void putInJournal(String owner, String table, String id, JsonObject row) {
        row.addProperty("timestamp", String.valueOf(nextJournalSequence()));
        syncRows(owner, table).put(id, row);
    }

    /** Other users' rows of a table that belong to one of these groups (their group_id). */
    static synchronized List<JsonObject> groupRows(String userId, String table, Set<String> groupIds) {
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, Map<String, JsonObject>>> user : syncRows.entrySet()) {
            if (user.getKey().equals(userId)) {
                continue;
            }
            for (JsonObject row : user.getValue().getOrDefault(table, Map.of()).values()) {
                if (row.has("group_id") && !row.get("group_id").isJsonNull() && groupIds.contains(row.get("group_id").getAsString())) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The next journal sequence. */
    static synchronized long nextJournalSequence() {
        return ++journalSequence;
    }

    static synchronized long journalSequence() {
        return journalSequence;
    }
}
