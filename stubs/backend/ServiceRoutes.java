package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Service endpoints: share/location (ShareLocationRequest), geocoding (GeocodingRequest, a
 * GeoJSON FeatureCollection from a small built-in gazetteer), real-estate-info (RealEstateInfoTask,
 * parcels are cells of a fixed degree grid), features/download (FeaturesDownloadUrlRequest) and
 * the zipped features database it names (FeaturesDbDownloader, built from features-db.sql),
 * user-map-data (CreateUserMapDataRequest, DeleteUserMapDataRequest) and the two map feedback
 * addresses of MapFeedbackUploadIntentService. Received shares and feedback are kept in memory.
 */
final class ServiceRoutes {

    /** Size of a real-estate grid cell in degrees of latitude and longitude. */
    static final double CELL_LAT = 0.01;
    static final double CELL_LON = 0.02;

    /** Place name, latitude, longitude, country code, description. */
    private static final String[][] PLACES = {
            {"Helsinki", "60.1699", "24.9384", "FI", "Uusimaa"},
            {"Espoo", "60.2055", "24.6559", "FI", "Uusimaa"},
            {"Tampere", "61.4978", "23.7610", "FI", "Pirkanmaa"},
            {"Turku", "60.4518", "22.2666", "FI", "Varsinais-Suomi"},
            {"Jyväskylä", "62.2426", "25.7473", "FI", "Keski-Suomi"},
            {"Kuopio", "62.8924", "27.6770", "FI", "Pohjois-Savo"},
            {"Oulu", "65.0121", "25.4651", "FI", "Pohjois-Pohjanmaa"},
            {"Rovaniemi", "66.5039", "25.7294", "FI", "Lappi"},
            {"Inari", "68.9060", "27.0290", "FI", "Lappi"},
            {"Oslo", "59.9139", "10.7522", "NO", "Oslo"},
            {"Bergen", "60.3913", "5.3221", "NO", "Vestland"},
            {"Trondheim", "63.4305", "10.3951", "NO", "Trøndelag"},
            {"Tromsø", "69.6492", "18.9553", "NO", "Troms"},
    };

    private static final Map<String, String> shares = new HashMap<>();
    private static final Map<String, String> userMapData = new HashMap<>();
    /** Received map feedback, as sent (JSON body or query string). */
    static final List<String> feedback = new ArrayList<>();
    private static int port;

    private ServiceRoutes() {
    }

    static void register(int serverPort) {
        port = serverPort;
        synchronized (ServiceRoutes.class) {
            shares.clear();
            userMapData.clear();
            feedback.clear();
        }
        BackendServer.route("POST", "/share/location", ServiceRoutes::shareLocation);
        BackendServer.route("GET", "/s/{key}", call -> {
            String body;
            synchronized (ServiceRoutes.class) {
                body = shares.get(call.pathParam("key"));
            }
            if (body == null) {
                call.error(404, "NotFound");
            } else {
                call.json(body);
            }
        });
        BackendServer.route("GET", "/geocoding", ServiceRoutes::geocoding);
        BackendServer.route("GET", "/real-estate-info/{id}", call -> realEstate(call, call.pathParam("id")));
        BackendServer.route("GET", "/real-estate-info/location/{lat}/{lon}", call -> {
            try {
                double lat = Double.parseDouble(call.pathParam("lat"));
                double lon = Double.parseDouble(call.pathParam("lon"));
                realEstate(call, (long) Math.floor(lat / CELL_LAT) + "-" + (long) Math.floor(lon / CELL_LON));
            } catch (NumberFormatException e) {
                call.error(400, "NoLocationAvailable");
            }
        });
        // FeaturesDbDownloader opens the address it names over https: the storage host's.
        BackendServer.route("GET", "/features/download/", call -> {
            if (AccountRoutes.requireUser(call) != null) {
                call.json("{\"download_url\": \"" + StorageServer.url(BackendServer.PREFIX + "/features/db.zip") + "\"}");
            }
        });
        BackendServer.route("GET", "/features/db.zip", call -> {
            try (InputStream in = ServiceRoutes.class.getResourceAsStream("features_1.db.zip")) {
                call.reply(200, "application/zip", in.readAllBytes());
            }
        });
        BackendServer.route("POST", "/user-map-data/add", call -> {
            AccountRoutes.User user = AccountRoutes.requireUser(call);
            String code = call.form().get("code");
            if (user == null) {
                return;
            }
            if (code == null || code.trim().isEmpty()) {
                call.error(400, "InvalidCode");
                return;
            }
            String id = UUID.randomUUID().toString();
            synchronized (ServiceRoutes.class) {
                userMapData.put(id, user.id + "/" + code);
            }
            call.json("{\"id\": \"" + id + "\"}");
        });
        BackendServer.route("GET", "/user-map-data/delete/{id}", call -> {
            AccountRoutes.User user = AccountRoutes.requireUser(call);
            if (user == null) {
                return;
            }
            synchronized (ServiceRoutes.class) {
                String entry = userMapData.get(call.pathParam("id"));
                if (entry == null || !entry.startsWith(user.id + "/")) {
                    call.error(404, "InvalidCode");
                    return;
                }
                userMapData.remove(call.pathParam("id"));
            }
            call.reply(200, "text/plain", new byte[0]);
        });
        BackendServer.route("POST", "/harvest-map-feedback", ServiceRoutes::harvestFeedback);
        BackendServer.route("GET", "/PublishMMLMapFeedBackV2", ServiceRoutes::publishFeedback);
        // KarttaselainSendMapFeedbackRequest opens this address with POST and writes nothing.
        BackendServer.route("POST", "/PublishMMLMapFeedBackV2", call -> call.reply(200, "text/plain", new byte[0]));
    }

    /**
     * The layer list's outdoor features category, as LayersActivity, FeaturesFragment and
     * SettingsStore.getFeatureTypeIds read it: feature categories by their provider type codes in
     * features-db.sql, whose version is server_version.
     */
    static String featuresCategory() {
        return """
                {"id": "features", "name": "Outdoor features", "server_version": 1,
                 "provider_text": "Stand-in outdoor features",
                 "feature_categories": [
                  {"id": "laavut", "name": "Lean-tos and huts", "description": "Shelters with a fireplace",
                   "feature_type_ids": ["2211", "2212"]},
                  {"id": "retkeilyreitit", "name": "Hiking trails", "feature_type_ids": ["4111"]}
                 ]}""";
    }

    /**
     * The user's layers made by code, as the layer list's "user_map_datas" category that
     * MapSource.findById and MapDataListFragment read; null for no user or no layers. Each is an
     * overlay of the stand-in tiles named by its code.
     */
    static synchronized String userMapDataCategory(AccountRoutes.User user) {
        List<Object> layers = new ArrayList<>();
        for (Map.Entry<String, String> entry : userMapData.entrySet()) {
            if (user != null && entry.getValue().startsWith(user.id + "/")) {
                String code = entry.getValue().substring(user.id.length() + 1);
                Map<String, Object> layer = new HashMap<>();
                layer.put("id", entry.getKey());
                layer.put("name", code);
                layer.put("description", code);
                layer.put("z-order", 100);
                layer.put("category", "user_map_data");
                layer.put("type", "overlay");
                layer.put("kind", "user_map_data");
                layer.put("projection", "EPSG:3857");
                layer.put("url_template", "http://127.0.0.1:" + port + "/tiles/" + entry.getKey() + "/{z}/{x}/{y}.png");
                layer.put("background_color", "#00000000");
                layer.put("version", 1);
                layer.put("provider", "standin");
                layer.put("provider_text", "Stand-in tiles");
                layer.put("min_zoom_level", 0);
                layer.put("max_zoom_level", 18);
                layer.put("free_use_allowed", false);
                layers.add(layer);
            }
        }
        if (layers.isEmpty()) {
            return null;
        }
        Map<String, Object> category = new HashMap<>();
        category.put("id", "user_map_data");
        category.put("name", "My layers");
        category.put("description", "Layers made by code");
        category.put("user_map_datas", layers);
        return BackendState.json(category);
    }

    /** Keeps the JSON {location:[lon,lat], zoom_level, basemap} and answers the link to it. */
    private static void shareLocation(BackendServer.Call call) throws IOException {
        String body = new String(call.body(), StandardCharsets.UTF_8);
        try {
            JsonObject share = new Gson().fromJson(body, JsonObject.class);
            if (share == null || !share.has("location") || share.getAsJsonArray("location").size() != 2) {
                call.error(400, "NoLocationAvailable");
                return;
            }
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            call.error(400, "NoLocationAvailable");
            return;
        }
        String key = UUID.randomUUID().toString().substring(0, 8);
        synchronized (ServiceRoutes.class) {
            shares.put(key, body);
        }
        call.reply(200, "text/plain; charset=utf-8",
                ("http://127.0.0.1:" + port + BackendServer.PREFIX + "/s/" + key).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Places whose name contains q, of the country when one is sent, nearest to loc first. Without
     * q it answers the reverse geocoding of MapInfoDialogFragment: every place, nearest to loc
     * first, or none without loc.
     */
    private static void geocoding(BackendServer.Call call) throws IOException {
        String q = call.query("q") == null ? "" : call.query("q");
        if (q.trim().isEmpty() && call.query("loc") == null) {
            call.json("{\"type\": \"FeatureCollection\", \"features\": []}");
            return;
        }
        String country = call.query("country");
        double[] loc = null;
        if (call.query("loc") != null) {
            String[] parts = call.query("loc").split(",");
            try {
                loc = new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
            } catch (RuntimeException e) {
                loc = null;
            }
        }
        List<String[]> found = new ArrayList<>();
        for (String[] place : PLACES) {
            if (place[0].toLowerCase(Locale.ROOT).contains(q.trim().toLowerCase(Locale.ROOT))
                    && (country == null || country.isEmpty() || country.equalsIgnoreCase(place[3]))) {
                found.add(place);
            }
        }
        if (loc != null) {
            double[] from = loc;
            found.sort((a, b) -> Double.compare(squaredDistance(from, a), squaredDistance(from, b)));
        }
        List<Object> features = new ArrayList<>();
        for (String[] place : found) {
            Map<String, Object> geometry = new HashMap<>();
            geometry.put("type", "Point");
            geometry.put("coordinates", new double[] {Double.parseDouble(place[2]), Double.parseDouble(place[1])});
            Map<String, Object> properties = new HashMap<>();
            properties.put("name", place[0]);
            properties.put("description", place[4]);
            Map<String, Object> feature = new HashMap<>();
            feature.put("type", "Feature");
            feature.put("geometry", geometry);
            feature.put("properties", properties);
            features.add(feature);
        }
        Map<String, Object> collection = new HashMap<>();
        collection.put("type", "FeatureCollection");
        collection.put("features", features);
        call.json(BackendState.json(collection));
    }

    private static double squaredDistance(double[] loc, String[] place) {
        double dLat = Double.parseDouble(place[1]) - loc[0];
        double dLon = (Double.parseDouble(place[2]) - loc[1]) * Math.cos(Math.toRadians(loc[0]));
        return dLat * dLat + dLon * dLon;
    }

    /**
     * The grid cell "row-column" as a parcel: its extent (min lon, min lat, max lon, max lat) and
     * its area in hectares on a spherical earth.
     */
    private static void realEstate(BackendServer.Call call, String id) throws IOException {
        AccountRoutes.refuseToken(call);
        String[] parts = id.split("-");
        long row;
        long column;
        try {
            row = Long.parseLong(parts[0]);
            column = Long.parseLong(parts[1]);
        } catch (RuntimeException e) {
            call.error(404, "InvalidCode");
            return;
        }
        double minLat = row * CELL_LAT;
        double minLon = column * CELL_LON;
        double metresPerDegree = 6371000 * Math.PI / 180;
        double hectares = CELL_LAT * metresPerDegree * CELL_LON * metresPerDegree
                * Math.cos(Math.toRadians(minLat + CELL_LAT / 2)) / 10000;
        Map<String, Object> body = new HashMap<>();
        body.put("real_estate_id", row + "-" + column);
        body.put("area", String.format(Locale.US, "%.2f", hectares));
        body.put("extent", new String[] {String.valueOf(minLon), String.valueOf(minLat),
                String.valueOf(minLon + CELL_LON), String.valueOf(minLat + CELL_LAT)});
        call.json(BackendState.json(body));
    }

    /** JSON {lat, lon, type, harvest_amount, description?}; HTTP 400 without a place or type. */
    private static void harvestFeedback(BackendServer.Call call) throws IOException {
        String body = new String(call.body(), StandardCharsets.UTF_8);
        try {
            JsonObject json = new Gson().fromJson(body, JsonObject.class);
            if (json == null || !json.has("lat") || !json.has("lon") || !json.has("type")) {
                call.error(400, "Error");
                return;
            }
            json.get("lat").getAsDouble();
            json.get("lon").getAsDouble();
        } catch (RuntimeException e) {
            call.error(400, "Error");
            return;
        }
        synchronized (ServiceRoutes.class) {
            feedback.add(body);
        }
        call.reply(200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    /** Query target, reason, description, latitude, longitude, ...; body Error without a place. */
    private static void publishFeedback(BackendServer.Call call) throws IOException {
        try {
            Double.parseDouble(call.query("latitude"));
            Double.parseDouble(call.query("longitude"));
        } catch (RuntimeException e) {
            call.reply(200, "text/plain", "Error".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (ServiceRoutes.class) {
            feedback.add(call.query("target") + "|" + call.query("reason") + "|" + call.query("description"));
        }
        call.reply(200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }
}
