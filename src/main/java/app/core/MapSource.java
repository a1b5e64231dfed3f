/*
 * Builds map layer descriptions from JSON entries in the stored map layer list and turns one base
 * layer plus its overlays into tile URLs, cache keys and tile layers. fromJson is the single
 * parser: it resolves the projection, picks localized texts, applies defaults and returns null on
 * any failure. findById and getDefault search the stored list and parse each entry again on every
 * call. buildTileUrl produces either a WMTS request URL or a filled-in per-map template.
 * createTileSource and createTileLayer combine that URL with the base layer's bounds, zoom range
 * and projection.
 */
package app.core;

import hashing.KeyHasher;

import android.content.Context;
import android.text.TextUtils;

import app.offline.OfflineTileLayer;
import app.offline.OfflineWebTileLayer;

import com.mapboxlegacy.mapboxsdk.geometry.BoundingBox;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.tileprovider.MapTile;
import com.mapboxlegacy.mapboxsdk.tileprovider.MapTileKeys;
import com.mapboxlegacy.mapboxsdk.tileprovider.tilesource.ITileLayer;
import com.mapboxlegacy.mapboxsdk.views.util.IProjectionMath;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgeo.proj4j.ProjCoordinate;
import org.osgeo.proj4j.proj.Projection;

import projection.MapProjection;

public class MapSource {

    /**
     * The parsed entry is kept unchanged so getJson can return the full object, including keys
     * that are not mapped to fields.
     */
    private final JSONObject json;

    /**
     * Assigned by fromJson only after the constructor has run, because the projection needs the
     * finished MapSource.
     */
    public MapProjection projection;

    public String id;
    public int zOrder;
    public String category;
    public String provider;
    public String providerText;
    public boolean freeUse;
    public int version;
    public String type;
    public String kind;
    public boolean hidden;
    public String urlTemplate;
    public int tileSize;
    public Integer averageSizePerTileKb;
    public Integer defaultZoom;
    public boolean retinaTiles;
    public String backgroundColor;
    public String name;
    public String description;

    /**
     * Always equal to projectionSpec.name, so the two never disagree after construction.
     */
    public String projectionCode;
    public SettingsStore.ProjectionInfo projectionSpec;

    public int minZoom;
    public int maxZoom;
    /**
     * Null when the entry has no offline_skip_zoom_levels key; getOfflineSkipZoomLevels then
     * reports 1.
     */
    private final Integer offlineSkipZoomLevels;
    /**
     * The raw bounds array from the entry, or null; boundingBox below holds the projected bounds
     * actually used for tile layers.
     */
    public JSONArray bounds;
    public BoundingBox boundingBox;
    /**
     * Null unless the entry has numeric center_latitude and center_longitude values.
     */
    public LatLng center;

    /**
     * Only fromJson calls this, and projectionSpec must be non-null because its name is read right
     * away.
     */
    private MapSource(String id, int zOrder, String category, String type, String kind, boolean hidden, String urlTemplate, int tileSize, Integer averageSizePerTileKb, Integer defaultZoom, boolean retinaTiles, String backgroundColor, String provider, String providerText, boolean freeForAll, int version, String name, String description, SettingsStore.ProjectionInfo projectionSpec, int minZoom, int maxZoom, Integer offlineSkipZoomLevels, BoundingBox boundingBox, JSONArray bounds, LatLng center, JSONObject json) {
        this.id = id;
        this.zOrder = zOrder;
        this.category = category;
        this.provider = provider;
        this.providerText = providerText;
        this.freeUse = freeForAll;
        this.version = version;
        this.type = type;
        this.kind = kind;
        this.hidden = hidden;
        this.urlTemplate = urlTemplate;
        this.tileSize = tileSize;
        this.averageSizePerTileKb = averageSizePerTileKb;
        this.defaultZoom = defaultZoom;
        this.retinaTiles = retinaTiles;
        this.backgroundColor = backgroundColor;

        this.name = name;
        this.description = description;

        this.projectionCode = projectionSpec.name;
        this.projectionSpec = projectionSpec;

        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.offlineSkipZoomLevels = offlineSkipZoomLevels;

        this.bounds = bounds;
        this.boundingBox = boundingBox;

        this.center = center;
        this.json = json;
    }

    /**
     * Returns a fully built source, or null when the projection is unknown or any required key is
     * missing or has the wrong type.
     */
    public static MapSource fromJson(Context context, JSONObject json) {
        try {
            ArrayList<SettingsStore.ProjectionInfo> projections = SettingsStore.getProjections(context);
            String jsonProjection = json.getString("projection");
            SettingsStore.ProjectionInfo projectionSpec = null;
            // There is no break, so if two stored projections share a name, the last one wins.
            for (SettingsStore.ProjectionInfo pi : projections) {
                if (pi.name.equals(jsonProjection)) {
                    projectionSpec = pi;
                }
            }

            // Used only when the stored list has no projection with this name; just these three
            // codes have built-in definitions.
            if (projectionSpec == null) {
                switch (jsonProjection){
                    case "EPSG:3067":
                        projectionSpec = new SettingsStore.ProjectionInfo(
                                "EPSG:3067","+proj=utm +zone=35 +ellps=GRS80 +units=m +no_defs",
                                new SettingsStore.ProjectionExtent(-548576d, 6291456d, 1548576d, 8388608d));
                        break;
                    case "EPSG:3857":
                        projectionSpec = new SettingsStore.ProjectionInfo("EPSG:3857",
                                "+proj=merc +a=6378137 +b=6378137 +lat_ts=0 +lon_0=0 +x_0=0 +y_0=0 +k=1 +units=m +nadgrids=@null +wktext +no_defs",
                                new SettingsStore.ProjectionExtent(-20037508.34d, -20037508.34d, 20037508.34d, 20037508.34d));
                        break;
                    case "EPSG:3395":
                        projectionSpec = new SettingsStore.ProjectionInfo("EPSG:3395",
                                "+proj=merc +lon_0=0 +k=1 +x_0=0 +y_0=0 +datum=WGS84 +units=m +no_defs",
                                new SettingsStore.ProjectionExtent(1591393d, 8000000d, 3688545d, 10097152d));
                        break;
                }
            }
            // An unrecognized projection code makes the whole entry unusable, so callers see null
            // just as they would for bad JSON.
            if (projectionSpec == null) {
                return null;
            }

            // For a device language of "fi", the lookups below prefer keys such as name_fi and
            // otherwise fall back to name.
            String language = context.getResources().getConfiguration().locale.getLanguage();

            String providerText = json.getString(
                    (json.has("provider_text_" + language) ? ("provider_text_" + language) : "provider_text"));

            String name = json.getString(
                    (json.has("name_" + language) ? ("name_" + language) : "name"));

            String description = json.getString(
                    (json.has("description_" + language) ? ("description_" + language) : "description"));

            String id = json.getString("id");
            int zOrder = json.getInt("z-order");
            String category = json.getString("category");
            String type = json.getString("type");
            String kind = json.getString("kind");
            // Optional flags count as false when absent, and tile size defaults to 256 pixels.
            boolean hidden = json.has("hidden") && json.getBoolean("hidden");
            String urlTemplate = json.has("url_template") ? json.getString("url_template") : null;
            int tileSize = json.has("tile_size") ? json.getInt("tile_size") : 256;
            boolean retinaTiles = json.has("retina_tiles") && json.getBoolean("retina_tiles");
            Integer averageSizePerTileKb = json.has("average_size_per_tile_kb")
                    ? json.getInt("average_size_per_tile_kb") : null;
            Integer defaultZoom = json.has("default_zoom") ? json.getInt("default_zoom") : null;
            String backgroundColor = json.getString("background_color");

            int version = json.getInt("version");
            String provider = json.getString("provider");

            int minZoom = json.getInt("min_zoom_level");
            int maxZoom = json.getInt("max_zoom_level");
            Integer offlineSkipZoomLevels = json.has("offline_skip_zoom_levels") ? json.getInt("offline_skip_zoom_levels") : null;
            // getString, getInt and getBoolean throw when a key is missing, which is how required
            // keys are enforced.
            boolean freeUseAllowed = json.getBoolean("free_use_allowed");
            // Mapsource is in projection points
            BoundingBox boundingBox;
            // isNull is true both for a missing key and for a JSON null. Elements 3 and 2 form the
            // first corner and elements 1 and 0 the second, with projected y in the latitude slot
            // and x in the longitude slot.
            if(! json.isNull("bounds_projected")) {
                JSONArray bp = json.getJSONArray("bounds_projected");
                boundingBox = new BoundingBox(
                        new LatLng(bp.getDouble(3), bp.getDouble(2)),
                        new LatLng(bp.getDouble(1), bp.getDouble(0)));
            }
            // Otherwise fall back to the projection's extent
            else {
                boundingBox = projectionSpec != null ? new BoundingBox(
                        new LatLng(projectionSpec.extent.maxLat, projectionSpec.extent.maxLon),
                        new LatLng(projectionSpec.extent.minLat, projectionSpec.extent.minLon)) : null;

            }
            JSONArray bounds = null;
            if(! json.isNull("bounds")) {
                bounds = json.getJSONArray("bounds");
            }

            // optDouble yields NaN when a key is absent or not numeric, so a center is set only
            // when both values parse.
            double centerLatitude = json.optDouble("center_latitude");
            double centerLongitude = json.optDouble("center_longitude");
            LatLng center = Double.isNaN(centerLatitude) || Double.isNaN(centerLongitude)
                    ? null
                    : new LatLng(
                            json.getDouble("center_latitude"),
                            json.getDouble("center_longitude"));
            MapSource mapSource = new MapSource(
                    id, zOrder, category, type, kind, hidden, urlTemplate, tileSize,
                    averageSizePerTileKb, defaultZoom, retinaTiles, backgroundColor, provider,
                    providerText, freeUseAllowed, version, name, description, projectionSpec,
                    minZoom, maxZoom, offlineSkipZoomLevels, boundingBox, bounds, center, json
            );
            // MapProjection takes the source itself, which is why this step has to follow
            // construction.
            mapSource.projection = new MapProjection(mapSource.projectionSpec, context, mapSource);
            return mapSource;
        } catch (JSONException e) {
            // Any JSONException from the reads above ends here, and the method then returns null.
            e.printStackTrace();
        }
        return null;
    }

    public static MapSource fromJsonString(Context context, String str) {
        try {
            return fromJson(context, new JSONObject(str));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves the list's default_map_id through findById, so the default is null if that id is
     * absent from the categories or fails to parse.
     */
    public static MapSource getDefault(Context context) {
        JSONObject mapsObject = SettingsStore.getMapLayerList(context);
        if (mapsObject == null) {
            return null;
        }
        try {
            String id = mapsObject.getString("default_map_id");
            return id != null ? findById(context, id) : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tile keys depend on map id, zoom and quadkey but not on the overlays; cacheKeyForLayers
     * covers layer combinations.
     */
    public static String tileKey(String mapId, int x, int y, int z) {
        String quadKey = MapTileKeys.getTileQuadKey(x, y, z);
        return hashedKey(mapId, quadKey, z);
    }

    /**
     * The hashed string has the form "mapId/z/quadKey"; for example, map "m" at zoom 3 hashes
     * "m/3/" followed by the quadkey.
     */
    public static String hashedKey(String mapId, String quadKey, int z) {
        return KeyHasher.hash(new StringBuilder().
                append(mapId).append("/").append(z).append("/").append(quadKey).toString());
    }

    /**
     * Appending "." and the installation id to the joined layer ids makes keys differ per layer
     * combination and per installation.
     */
    public static String cacheKeyForLayers(MapSource baseLayer, List<MapSource> overlays, Context context, int x, int y, int z) {
        return hashedKey(SettingsStore.joinMapIds(baseLayer, overlays) + "." + SettingsStore.getInstallationId(context), MapTileKeys.getTileQuadKey(x, y, z), z);
    }

    /**
     * Scans categories in order and returns the first entry whose parsed id equals mapId, or null
     * when none matches, either argument is missing or the list is malformed.
     */
    public static MapSource findById(Context context, String mapId) {
        JSONObject mapsObject = SettingsStore.getMapLayerList(context);
        if (mapsObject == null || mapId == null) {
            return null;
        }
        try {
            JSONArray categories = mapsObject.getJSONArray("categories");
            MapSource result = null;

            // The outer loop stops as soon as an inner loop has found a match.
            for (int i = 0; i < categories.length() && result == null; i++) {
                JSONObject categoryObject = categories.getJSONObject(i);
                // A category with a maps array is searched only there, even if it also has
                // user_map_datas.
                if (categoryObject.has("maps")) {
                    JSONArray categoryMaps = categoryObject.getJSONArray("maps");
                    for (int j = 0; j < categoryMaps.length(); j++) {
                        // Entries that fail to parse come back null and are skipped rather than
                        // ending the search.
                        MapSource mapSource = MapSource.fromJson(context, categoryMaps.getJSONObject(j));
                        if (mapSource != null && mapId.equals(mapSource.id)) {
                            result = mapSource;
                            break;
                        }
                    }
                } else if (categoryObject.has("user_map_datas")) {
                    JSONArray categoryMaps = categoryObject.getJSONArray("user_map_datas");
                    for (int j = 0; j < categoryMaps.length(); j++) {
                        MapSource mapSource = MapSource.fromJson(context, categoryMaps.getJSONObject(j));
                        if (mapSource != null && mapId.equals(mapSource.id)) {
                            result = mapSource;
                            break;
                        }
                    }
                }
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the offline tile layer for the base map and its overlays; tile URLs use the
     * subscription token placeholder and the alternate host.
     */
    public static OfflineTileLayer createTileSource(MapSource selectedMap, List<MapSource> selectedMaps, Context context, int tileSize) {
        String layerName = SettingsStore.joinMapIds(selectedMap, selectedMaps);
        ProjCoordinate lowerRight = null;
        ProjCoordinate upperLeft = null;
        // Without a bounding box both corners stay null; otherwise x comes from the longitude side
        // and y from the latitude side.
        if (selectedMap.boundingBox != null) {
            lowerRight = new ProjCoordinate(selectedMap.boundingBox.getLonEast(), selectedMap.boundingBox.getLatSouth());
            upperLeft = new ProjCoordinate(selectedMap.boundingBox.getLonWest(), selectedMap.boundingBox.getLatNorth());
        }

        return new OfflineTileLayer(
                context,
                layerName,
                lowerRight, upperLeft,
                selectedMap.minZoom, selectedMap.maxZoom,
                MapSource.buildTileUrl(selectedMap, selectedMaps, context, null, true, true),
                tileSize,
                selectedMap.getProj4Projection()
        );
    }

    /**
     * Returns a URL template whose token is the placeholder "{subscription_token}" when
     * useSubscriptionToken is set, and str otherwise; useMaps101 chooses the host only on the WMTS
     * path.
     */
    public static String buildTileUrl(MapSource baseLayer, List<MapSource> overlayLayers, Context context, String str, boolean useSubscriptionToken, boolean useMaps101) {
        String str3;
        String deviceId = SettingsStore.getInstallationId(context);
        if (useSubscriptionToken) {
            str3 = "{subscription_token}";
        } else {
            str3 = str;
        }

        if (baseLayer.urlTemplate == null) {
            // LayerVersion lists the base version first and then each overlay's, so base 4 with
            // overlays 2 and 7 gives "4,2,7"; overlayLayers is iterated here and must not be null.
            StringBuilder versionsBuilder = new StringBuilder();
            versionsBuilder.append("" + baseLayer.version);
            for (MapSource overlay : overlayLayers) {
                versionsBuilder.append(",");
                versionsBuilder.append(overlay.version);
            }

            // {z}, {y} and {x} stay as literal placeholders for the tile layer to fill in per
            // tile.
            return String.format(
                    "https://" +
                            (useMaps101 ? "tiles-alt.maps.example" : "tiles.maps.example") +
                            "/v1/wmts?Service=WMTS&Request=GetTile&Version=1.0.0&Layer=" + SettingsStore.joinMapIds(baseLayer, overlayLayers) + "&LayerVersion=" + versionsBuilder.toString() + "&Style=default&TileMatrix={z}&TileRow={y}&TileCol={x}&Token=" + str3 + "&DeviceId=" + deviceId + "&AppId=YOUR_APP_ID&AppVersion=" + SettingsStore.getAppVersion(context)
            );
        }
        // With a per-map template, {ks_token} is replaced only when a token exists; otherwise the
        // template keeps it as is.
        if (str3 != null) {
            str3 = baseLayer.urlTemplate.replace("{ks_token}", str3);
        } else {
            str3 = baseLayer.urlTemplate;
        }
        return str3.replace("{ks_device_id}", deviceId).replace("{ks_app_id}", "YOUR_APP_ID");
    }

    /**
     * Builds the online tile layer with the given token and the default host; i is passed on as
     * the tile size.
     */
    public static ITileLayer createTileLayer(MapSource baseLayer, List<MapSource> overlayLayers, String str, Context context, int i) {
        String layerName = SettingsStore.joinMapIds(baseLayer, overlayLayers);
        ProjCoordinate lowerRight = null;
        ProjCoordinate upperLeft = null;
        if (baseLayer.boundingBox != null) {
            lowerRight = new ProjCoordinate(baseLayer.boundingBox.getLonEast(), baseLayer.boundingBox.getLatSouth());
            upperLeft = new ProjCoordinate(baseLayer.boundingBox.getLonWest(), baseLayer.boundingBox.getLatNorth());
        }

        return new OfflineWebTileLayer(
                context,
                layerName,
                lowerRight, upperLeft,
                baseLayer.minZoom, baseLayer.maxZoom,
                MapSource.buildTileUrl(baseLayer, overlayLayers, context, str, false, false),
                i,
                baseLayer.getProj4Projection()
        );
    }

    public JSONObject getJson() {
        return json;
    }

    public IProjectionMath getProjection() {
        return projection;
    }

    /**
     * Two sources are equal when their ids match, so copies parsed separately from the same entry
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {

        if (o == null) {
            return false;
        }
        if (!MapSource.class.isAssignableFrom(o.getClass())) {
            return false;
        }
        final MapSource other = (MapSource) o;
        if ((this.id == null) ? (other.id != null) : !this.id.equals(other.id)) {
            return false;
        }
        return true;
    }

    /**
     * Uses the id's hash to stay consistent with equals for sources that have an id.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        if (id != null) {
            hash = id.hashCode();
        } else {
            hash = super.hashCode();
        }
        return hash;
    }

    /**
     * Returns 1 when the entry gave no offline_skip_zoom_levels value.
     */
    public int getOfflineSkipZoomLevels() {
        return offlineSkipZoomLevels != null ? (int) offlineSkipZoomLevels : 1;
    }

    public Projection getProj4Projection() {
        return projection.getProj4Projection();
    }

    public boolean isBasemap() {
        return TextUtils.equals(type, "basemap");
    }

    /**
     * kind is a required key in fromJson, so it is set for any source built there.
     */
    public boolean isNautical() {
        return kind.startsWith("nautical");
    }

    public boolean isTerrainNorway() {
        return "terrain_norway".equals(kind);
    }

    public boolean isOrto() {
        return "orto".equals(kind);
    }

    public boolean isOverlay() {
        return TextUtils.equals(type, "overlay");
    }

    public boolean isUserMapData() {
        return TextUtils.equals(kind, "user_map_data");
    }

    /**
     * The two branches differ only in how the center is shown.
     */
    @Override
    public String toString() {
        if (center != null) {
            return "ID: " + id + " Title: " + name + " Desc: " + description + " MinZoom: " + minZoom + " MaxZoom: " + maxZoom + " center: " + center.toString() + " Projection: " + projectionCode + " Kind: " + kind;
        } else {
            return "ID: " + id + " Title: " + name + " Desc: " + description + " MinZoom: " + minZoom + " MaxZoom: " + maxZoom + " center: not set. Projection: " + projectionCode + " Kind: " + kind;
        }
    }

}
