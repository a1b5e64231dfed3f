package backend;

import com.google.protobuf.nano.MessageNano;
import com.melletor.karttaselaincore.backend.protobuf.nano.SyncDataProtobuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The sync endpoint (POST BASE + karttaselain_sync_url + /settings) as SyncRequest and
 * SyncDownloader read it: headers x-ks-current-time (seconds), x-ks-sync-type and, when a
 * subscription token or activation code was sent (query t), x-ks-subscription-token-status; the
 * body is a SyncData message whose kscoresettings hold the initial settings: the map layer list,
 * the subscription info text and the MQTT client certificate id (SettingsStore.hasMqttClientCredentials).
 */
final class SyncRoutes {

    private SyncRoutes() {
    }

    static void register() {
        BackendServer.route("POST", "/sync/settings", SyncRoutes::settings);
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

        String layers = mapLayerList();
        List<SyncDataProtobuf.SyncData.KarttaselainCoreSetting> settings = new ArrayList<>();
        settings.add(setting("map_layer_list", layers));
        settings.add(setting("mqtt_client_certificate_id", BackendState.certificateId(call.query("i"))));
        settings.add(setting("subscription_info_text", "<p>No valid subscription on this device.</p>"));
        settings.add(setting("cloud_settings_hash", Integer.toHexString(layers.hashCode())));

        SyncDataProtobuf.SyncData data = new SyncDataProtobuf.SyncData();
        data.kscoresettings = settings.toArray(new SyncDataProtobuf.SyncData.KarttaselainCoreSetting[0]);
        call.reply(200, "application/octet-stream", MessageNano.toByteArray(data));
    }

    /** True when the app's version (query c_ver) is below BackendState.minimumAppVersion. */
    private static boolean tooOld(BackendServer.Call call) {
        try {
            return Integer.parseInt(call.query("c_ver")) < BackendState.minimumAppVersion;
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
     * The layer list as MapSource and SettingsStore read it: one category with one free base map
     * in web-mercator tiles, served under /tiles/ by TileRoutes' TLS server.
     */
    private static String mapLayerList() {
        return """
                {"default_map_id": "standin_base",
                 "categories": [
                  {"id": "base_maps", "name": "Base maps", "description": "Base maps",
                   "maps": [
                    {"id": "standin_base", "name": "Stand-in map", "description": "Plain generated tiles",
                     "z-order": 0, "category": "base_maps", "type": "base", "kind": "terrain",
                     "projection": "EPSG:3857",
                     "url_template": "https://127.0.0.1:%d/tiles/standin_base/{z}/{x}/{y}.png",
                     "tile_size": 256, "background_color": "#ffffff", "version": 1,
                     "provider": "standin", "provider_text": "Stand-in tiles",
                     "min_zoom_level": 0, "max_zoom_level": 18, "free_use_allowed": true,
                     "center_latitude": 60.17, "center_longitude": 24.94, "default_zoom": 10}
                   ]}
                 ]}
                """.formatted(TileRoutes.httpsPort());
    }
}
