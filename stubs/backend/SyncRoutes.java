package backend;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.OperatorExportToWkb;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.protobuf.nano.MessageNano;
import com.melletor.karttaselaincore.backend.protobuf.nano.SyncDataProtobuf;

import org.sqlite.SQLiteConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipInputStream;

/**
 * The sync endpoints (BASE + karttaselain_sync_url ...) as SyncRequest, SyncDownloader,
 * SyncUploadRequest and the info tasks read them. The settings sync answers headers
 * x-ks-current-time (seconds), x-ks-sync-type and, when a subscription token or activation code
 * was sent (query t), x-ks-subscription-token-status; its body is a SyncData message whose
 * kscoresettings hold the initial settings: the map layer list, the subscription info text, the
 * MQTT client certificate id (SettingsStore.hasMqttClientCredentials), the push broker's URL, the
 * features that SettingsStore.isFeatureEnabled reads (groups, snooze, car directions) on and,
 * when BackendState names one, a customisation with annotation icons and colours.
 * <p>
 * A logged-in user's full sync (/sync, /sync/since/{timestamp}) answers x-ks-sync-type journal and
 * x-ks-sync-download-id: a download put on the storage host (StorageServer), announced on the
 * installation's push topic (kscore.sync_download_ready) and at /sync/download/info/{id}. It is the
 * user's rows, with the rows of other members that belong to the user's groups (GroupRoutes),
 * changed after that timestamp (all of a group's rows once the user joined it since) as a SyncData
 * journal, or the whole database (type db)
 * without a timestamp or on a resync (rs=1); its header x-amz-meta-last-timestamp gives the next
 * timestamp. An upload (/sync/upload gives the
 * storage URL, then /sync/upload/done/{id}) applies the file's rows to the user's rows, last write
 * winning, and announces kscore.sync_upload_processed and kscore.journal_update on the user's topic.
 * Push messages go to the backend's MQTT broker (PushBroker), which the settings name.
 */
final class SyncRoutes {

    private SyncRoutes() {
    }

    static void register() throws IOException {
        BackendServer.route("POST", "/sync/settings", SyncRoutes::settings);
        BackendServer.route("POST", "/sync", call -> journal(call, null));
        BackendServer.route("POST", "/sync/since/{timestamp}", call -> journal(call, call.pathParam("timestamp")));
        BackendServer.route("GET", "/sync/download/info/{id}", SyncRoutes::downloadInfo);
        BackendServer.route("GET", "/sync/upload", SyncRoutes::newUpload);
        BackendServer.route("GET", "/sync/upload/done/{id}", SyncRoutes::uploadDone);
        BackendServer.route("GET", "/sync/upload/info/{id}", SyncRoutes::uploadInfo);
        BackendServer.routeAt("PUT", "/storage/upload/{id}", SyncRoutes::putUpload);
        BackendServer.routeAt("GET", "/storage/download/{id}", SyncRoutes::getDownload);
        StorageServer.start();
        PushBroker.start();
    }

    private static void settings(BackendServer.Call call) throws IOException {
        if (tooOld(call)) {
            call.error(400, "TooOldApplicationVersion");
            return;
        }
        // The form (FCM token, push flags) is read off the connection; the stand-in keeps none of it.
        call.form();
        call.setHeader("x-ks-current-time", String.valueOf(System.currentTimeMillis() / 1000));
        call.setHeader("x-ks-sync-type", "settings");
        String token = call.query("t");
        if (token != null && !token.isEmpty()) {
            // The licence side always refuses: no code or token is ever valid here.
            call.setHeader("x-ks-subscription-token-status", "invalid");
        }

        String layers = mapLayerList(ServiceRoutes.userMapDataCategory(AccountRoutes.user(call)));
        List<SyncDataProtobuf.SyncData.KarttaselainCoreSetting> settings = new ArrayList<>();
        settings.add(setting("map_layer_list", layers));
        settings.add(setting("mqtt_client_certificate_id", BackendState.certificateId(call.query("i"))));
        if (PushBroker.url() != null) {
            settings.add(setting("mqtt_broker_url", PushBroker.url()));
        }
        settings.add(setting("subscription_info_text", "<p>No valid subscription on this device.</p>"));
        settings.add(setting("in_app_products_list", AccountRoutes.PRODUCTS));
        settings.add(setting("cloud_settings_hash", Integer.toHexString(layers.hashCode())));
        // The features of this app that the backend offers, which are off until the settings say so.
        for (String feature : new String[] {"groups", "snooze", "car_directions"}) {
            settings.add(setting("kscust_feature_" + feature, true));
        }
        if (BackendState.customName != null) {
            customisation(settings, BackendState.customName);
        }

        SyncDataProtobuf.SyncData data = new SyncDataProtobuf.SyncData();
        data.kscoresettings = settings.toArray(new SyncDataProtobuf.SyncData.KarttaselainCoreSetting[0]);
        call.reply(200, "application/octet-stream", MessageNano.toByteArray(data));
    }

    /** The synced tables that SyncData carries. */
    private static final String[] TABLES = {"annotations", "trackers", "tracking_locations", "groups"};

    /** SyncData field names in snake case, as the upload file names its tables and columns. */
    private static final Gson SNAKE = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private static void journal(BackendServer.Call call, String since) throws IOException {
        if (tooOld(call)) {
            call.error(400, "TooOldApplicationVersion");
            return;
        }
        AccountRoutes.User user = AccountRoutes.requireUser(call);
        if (user == null) {
            return;
        }
        call.form();
        // Without a journal position, or when the app asks for a resync (rs=1), the whole database.
        String type = since == null || "1".equals(call.query("rs")) ? "db" : "journal";
        String id = UUID.randomUUID().toString();
        // Taken before this class's lock, as the group routes take theirs first.
        Set<String> groupIds = GroupRoutes.groupIds(user.id);
        synchronized (BackendState.class) {
            long last = BackendState.journalSequence();
            byte[] data = type.equals("db") ? database(user.id, groupIds) : journal(user.id, groupIds, Long.parseLong(since));
            BackendState.downloads.put(id, new BackendState.Download(type, data, last));
        }
        AccountRoutes.refuseToken(call);
        call.setHeader("x-ks-current-time", String.valueOf(System.currentTimeMillis() / 1000));
        call.setHeader("x-ks-sync-type", "journal");
        call.setHeader("x-ks-sync-download-id", id);
        PushBroker.publish("kscore/c/" + BackendState.certificateId(call.query("i")), Map.of("type", "kscore.sync_download_ready",
                "sync_download_id", id, "sync_download_type", type, "sync_download_url", StorageServer.url("/storage/download/" + id)));
        call.reply(200, "application/octet-stream", new byte[0]);
    }

    /** The user's rows and those of the user's groups, for a download. */
    private static List<JsonObject> rows(String userId, Set<String> groupIds, String table) {
        List<JsonObject> rows = new ArrayList<>(BackendState.syncRows(userId, table).values());
        rows.addAll(BackendState.groupRows(userId, table, groupIds));
        return rows;
    }

    /**
     * The user's rows and the groups' rows changed after a journal sequence, with all the rows of a
     * group whose row in the user's data changed since (as the join stamps it), as a SyncData message.
     */
    private static byte[] journal(String userId, Set<String> groupIds, long after) {
        Set<String> joined = new HashSet<>();
        for (JsonObject group : BackendState.syncRows(userId, "groups").values()) {
            if (group.get("timestamp").getAsLong() > after && groupIds.contains(group.get("id").getAsString())) {
                joined.add(group.get("id").getAsString());
            }
        }
        JsonObject journal = new JsonObject();
        for (String table : TABLES) {
            JsonArray rows = new JsonArray();
            List<JsonObject> joinedRows = BackendState.groupRows(userId, table, joined);
            for (JsonObject row : rows(userId, groupIds, table)) {
                if (row.get("timestamp").getAsLong() > after || joinedRows.contains(row)) {
                    rows.add(row);
                }
            }
            journal.add(table, rows);
        }
        return MessageNano.toByteArray(SNAKE.fromJson(journal, SyncDataProtobuf.SyncData.class));
    }

    /**
     * The user's rows and the groups' rows that are not deleted as a whole sync database: the app's template (its asset
     * src/main/assets/sync/Sync.db.zip, which the build makes) with the rows in the columns it has.
     */
    private static byte[] database(String userId, Set<String> groupIds) throws IOException {
        Path file = Files.createTempFile("sync", ".db");
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Path.of("src/main/assets/sync/Sync.db.zip")))) {
            zip.getNextEntry();
            Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
        }
        SQLiteConfig config = new SQLiteConfig();
        config.enableLoadExtension(true);
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file, config.toProperties())) {
            db.createStatement().execute("SELECT load_extension('mod_spatialite')");
            for (String table : TABLES) {
                List<String> columns = new ArrayList<>();
                try (ResultSet info = db.createStatement().executeQuery("PRAGMA table_info(" + table + ")")) {
                    while (info.next()) {
                        columns.add(info.getString("name"));
                    }
                }
                for (JsonObject row : rows(userId, groupIds, table)) {
                    if (row.has("deleted")) {
                        continue;
                    }
                    List<String> names = new ArrayList<>();
                    List<String> marks = new ArrayList<>();
                    List<Object> values = new ArrayList<>();
                    for (String column : row.keySet()) {
                        // A null value leaves the column empty.
                        if (!columns.contains(column) || column.equals("_id") || row.get(column).isJsonNull()) {
                            continue;
                        }
                        JsonElement value = row.get(column);
                        names.add(column);
                        if (value.isJsonArray()) {
                            marks.add("GeomFromWKB(?, 4326)");
                            values.add(SNAKE.fromJson(value, byte[].class));
                        } else {
                            JsonPrimitive primitive = value.getAsJsonPrimitive();
                            marks.add("?");
                            values.add(primitive.isBoolean() ? (Object) (primitive.getAsBoolean() ? 1 : 0)
                                    : primitive.isNumber() ? (Object) primitive.getAsDouble() : primitive.getAsString());
                        }
                    }
                    try (PreparedStatement insert = db.prepareStatement("INSERT INTO " + table + " (" + String.join(", ", names)
                            + ") VALUES (" + String.join(", ", marks) + ")")) {
                        for (int i = 0; i < values.size(); i++) {
                            insert.setObject(i + 1, values.get(i));
                        }
                        insert.executeUpdate();
                    }
                }
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        byte[] data = Files.readAllBytes(file);
        Files.delete(file);
        return data;
    }

    private static void downloadInfo(BackendServer.Call call) throws IOException {
        String id = call.pathParam("id");
        BackendState.Download download;
        synchronized (BackendState.class) {
            download = BackendState.downloads.get(id);
        }
        if (download == null) {
            call.error(404, "SyncInfoNotFound");
            return;
        }
        call.json(BackendState.json(Map.of("sync_download_id", id, "sync_download_type", download.type(),
                "sync_download_url", StorageServer.url("/storage/download/" + id))));
    }

    private static void getDownload(BackendServer.Call call) throws IOException {
        BackendState.Download download;
        synchronized (BackendState.class) {
            download = BackendState.downloads.get(call.pathParam("id"));
        }
        if (download == null) {
            call.error(404, "NoSuchKey");
            return;
        }
        call.setHeader("x-amz-meta-last-timestamp", String.valueOf(download.lastTimestamp()));
        call.reply(200, "application/octet-stream", download.data());
    }

    private static void newUpload(BackendServer.Call call) throws IOException {
        AccountRoutes.User user = AccountRoutes.requireUser(call);
        if (user == null) {
            return;
        }
        String id = UUID.randomUUID().toString();
        synchronized (BackendState.class) {
            BackendState.uploads.put(id, new BackendState.Upload(user.id));
        }
        call.json(BackendState.json(Map.of("sync_upload_id", id, "sync_upload_url", StorageServer.url("/storage/upload/" + id))));
    }

    private static void putUpload(BackendServer.Call call) throws IOException {
        byte[] file = call.body();
        synchronized (BackendState.class) {
            BackendState.Upload upload = BackendState.uploads.get(call.pathParam("id"));
            if (upload == null) {
                call.error(404, "NoSuchUpload");
                return;
            }
            upload.file = file;
        }
        call.reply(200, "text/plain", new byte[0]);
    }

    /**
     * Applies the uploaded rows: each becomes the row's journal entry with a new sequence as its
     * timestamp, its geometry columns (GeoJSON in the file) as WKB; a row whose local_change is
     * "deleted" stays only as a deleted entry.
     */
    private static void uploadDone(BackendServer.Call call) throws IOException {
        AccountRoutes.User user = AccountRoutes.requireUser(call);
        if (user == null) {
            return;
        }
        String id = call.pathParam("id");
        synchronized (BackendState.class) {
            BackendState.Upload upload = BackendState.uploads.get(id);
            if (upload == null || upload.file == null || !upload.userId.equals(user.id)) {
                call.error(404, "SyncInfoNotFound");
                return;
            }
            JsonObject tables = JsonParser.parseString(new String(upload.file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String table : tables.keySet()) {
                Map<String, JsonObject> rows = BackendState.syncRows(user.id, table);
                for (JsonElement element : tables.getAsJsonArray(table)) {
                    JsonObject row = element.getAsJsonObject();
                    String rowId = row.get("id").getAsString();
                    JsonObject entry = new JsonObject();
                    if ("deleted".equals(row.has("local_change") ? row.get("local_change").getAsString() : null)) {
                        entry.addProperty("id", rowId);
                        entry.addProperty("deleted", true);
                    } else {
                        for (String column : row.keySet()) {
                            if (column.equals("local_change") || column.equals("sync_status")) {
                                continue;
                            }
                            boolean geometry = column.equals("location") || column.equals("geometry");
                            entry.add(column, geometry ? wkb(row.get(column).getAsString()) : row.get(column));
                        }
                        entry.addProperty("sync_method", "replace");
                    }
                    entry.addProperty("timestamp", String.valueOf(BackendState.nextJournalSequence()));
                    rows.put(rowId, entry);
                }
            }
            upload.result = "Success";
        }
        Map<String, String> processed = Map.of("type", "kscore.sync_upload_processed", "sync_upload_id", id, "result", "Success");
        PushBroker.publish("kscore/u/" + user.id, processed);
        PushBroker.publish("kscore/u/" + user.id, Map.of("type", "kscore.journal_update"));
        call.reply(200, "text/plain", new byte[0]);
    }

    private static void uploadInfo(BackendServer.Call call) throws IOException {
        String id = call.pathParam("id");
        String result;
        synchronized (BackendState.class) {
            BackendState.Upload upload = BackendState.uploads.get(id);
            result = upload == null ? null : upload.result;
        }
        if (result == null) {
            call.error(404, "SyncInfoNotFound");
            return;
        }
        call.json(BackendState.json(Map.of("sync_upload_id", id, "result", result)));
    }

    /** A GeoJSON geometry as WKB bytes, as the journal's geometry fields hold it. */
    static JsonArray wkb(String geoJson) {
        Geometry geometry = GeometryEngine.geoJsonToGeometry(geoJson, 0, Geometry.Type.Unknown).getGeometry();
        ByteBuffer buffer = OperatorExportToWkb.local().execute(0, geometry, null);
        JsonArray bytes = new JsonArray();
        while (buffer.hasRemaining()) {
            bytes.add(buffer.get());
        }
        return bytes;
    }

    /** True when a minimum is set and the app's version (query c_ver) is below it. */
    static boolean tooOld(BackendServer.Call call) {
        try {
            return BackendState.minimumAppVersion > 0 && Integer.parseInt(call.query("c_ver")) < BackendState.minimumAppVersion;
        } catch (NumberFormatException e) {
            return BackendState.minimumAppVersion > 0;
        }
    }

    private static SyncDataProtobuf.SyncData.KarttaselainCoreSetting setting(String key, String value) {
        SyncDataProtobuf.SyncData.KarttaselainCoreSetting setting = new SyncDataProtobuf.SyncData.KarttaselainCoreSetting();
        setting.key = key;
        setting.stringValue = value;
        return setting;
    }

    /**
     * A customisation's settings as SettingsStore reads them: its name, one annotation icon (a
     * plain PNG in Base64) that allows both colours, and two annotation colours with their names.
     */
    private static void customisation(List<SyncDataProtobuf.SyncData.KarttaselainCoreSetting> settings, String name) throws IOException {
        settings.add(setting("kscust_name", name));
        settings.add(setting("kscust_annotation_icon_count", 1));
        settings.add(setting("kscust_annotation_icon_1", Base64.getEncoder().encodeToString(TileRoutes.tile(0))));
        settings.add(setting("kscust_annotation_icon_name_1", "Square"));
        settings.add(setting("kscust_annotation_icon_allowed_colors_1", "1,2"));
        settings.add(setting("kscust_annotation_color_count", 2));
        settings.add(setting("kscust_annotation_color_1", "#D32F2F"));
        settings.add(setting("kscust_annotation_color_name_1", "Red"));
        settings.add(setting("kscust_annotation_color_2", "#1976D2"));
        settings.add(setting("kscust_annotation_color_name_2", "Blue"));
    }

    private static SyncDataProtobuf.SyncData.KarttaselainCoreSetting setting(String key, boolean value) {
        SyncDataProtobuf.SyncData.KarttaselainCoreSetting setting = new SyncDataProtobuf.SyncData.KarttaselainCoreSetting();
        setting.key = key;
        setting.boolValue = value;
        return setting;
    }

    private static SyncDataProtobuf.SyncData.KarttaselainCoreSetting setting(String key, int value) {
        SyncDataProtobuf.SyncData.KarttaselainCoreSetting setting = new SyncDataProtobuf.SyncData.KarttaselainCoreSetting();
        setting.key = key;
        setting.intValue = value;
        return setting;
    }

    /**
     * The layer list as MapSource and SettingsStore read it: one category with a free base map, two
     * free overlays (the second the depth contours, syvyyskayrat, which MapPreferences names for the
     * old app's maps) and a nautical base map for subscribers only, in web-mercator tiles, served
     * under /tiles/ by the https host (StorageServer), as the map's
     * web tile layer fetches over https, and the signed-in user's own layers
     * (ServiceRoutes.userMapDataCategory) when there are any, and the outdoor feature categories
     * (ServiceRoutes.featuresCategory).
     */
    private static String mapLayerList(String userCategory) {
        return """
                {"default_map_id": "standin_base",
                 "categories": [
                  {"id": "base_maps", "name": "Base maps", "description": "Base maps",
                   "maps": [
                    {"id": "standin_base", "name": "Stand-in map", "description": "Plain generated tiles",
                     "z-order": 0, "category": "base_maps", "type": "base", "kind": "terrain",
                     "projection": "EPSG:3857",
                     "url_template": "%1$s",
                     "tile_size": 256, "background_color": "#ffffff", "version": 1,
                     "provider": "standin", "provider_text": "Stand-in tiles",
                     "min_zoom_level": 0, "max_zoom_level": 18, "free_use_allowed": true,
                     "center_latitude": 60.17, "center_longitude": 24.94, "default_zoom": 10},
                    {"id": "standin_trails", "name": "Stand-in trails", "description": "An overlay on the stand-in map",
                     "z-order": 1, "category": "base_maps", "type": "overlay", "kind": "trails",
                     "projection": "EPSG:3857", "url_template": "%1$s",
                     "background_color": "#00000000", "version": 1,
                     "provider": "standin", "provider_text": "Stand-in tiles",
                     "min_zoom_level": 0, "max_zoom_level": 18, "free_use_allowed": true},
                    {"id": "syvyyskayrat", "name": "Depth contours", "description": "The old app's depth contour overlay",
                     "z-order": 2, "category": "base_maps", "type": "overlay", "kind": "depth",
                     "projection": "EPSG:3857", "url_template": "%1$s",
                     "background_color": "#00000000", "version": 1,
                     "provider": "standin", "provider_text": "Stand-in tiles",
                     "min_zoom_level": 0, "max_zoom_level": 18, "free_use_allowed": true},
                    {"id": "standin_nautical", "name": "Stand-in chart", "description": "A nautical map for subscribers",
                     "z-order": 0, "category": "base_maps", "type": "base", "kind": "nautical",
                     "projection": "EPSG:3857", "url_template": "%1$s",
                     "background_color": "#ffffff", "version": 1,
                     "provider": "standin", "provider_text": "Stand-in tiles",
                     "min_zoom_level": 0, "max_zoom_level": 18, "free_use_allowed": false}
                   ]}%2$s,
                  %3$s
                 ]}
                """.formatted(StorageServer.url("/tiles/standin_base/{z}/{x}/{y}.png"), userCategory == null ? "" : "," + userCategory,
                ServiceRoutes.featuresCategory());
    }
}
