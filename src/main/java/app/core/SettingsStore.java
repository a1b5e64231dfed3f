/*
 * Keeps the app's persistent settings in one SharedPreferences file, opened once and held in a
 * static field, behind static getters and setters that mostly read or write one key each with a
 * fixed default. Three static caches sit in front of the file: the selected map layer, the parsed
 * map layer list and a list of feature type ids. The methods that change the source of a cache
 * clear it, so the next read reloads. updateCoreSettings merges a JSON array of cloud settings
 * into the same file, writes only values that differ and then notifies listeners. The per-index
 * annotation colour and icon readers, custom colours and theme flags return nothing or the
 * caller's default unless hasCustomName is true.
 */
package app.core;

import app.ui.dialog.InstallationIdProvider;
import app.ui.dialog.StringUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and is used through the class name; all state lives in the preferences
 * file and the static caches below.
 */
public abstract class SettingsStore {

    /**
     * Shared handle to the preferences file, opened lazily by getPreferences and kept for the life
     * of the process.
     */
    private static SharedPreferences preferences = null;

    /**
     * The first call opens the file with mode 0 (private) through the given context. Every later
     * call returns that same instance whatever context it is passed. Every setter in this class
     * then uses apply, which updates the in-memory values at once, so a read straight after a
     * setter sees the new value while the disk write finishes in the background.
     */
    public static SharedPreferences getPreferences(Context context) {
        if(preferences == null) {
            preferences = context.getSharedPreferences("KsCore", 0);
        }
        return preferences;
    }

    /**
     * Parsed form of the map_type preference. It is null until getMapType has loaded it, and also
     * when no map type is stored; resetMapType, setMapType and setDpiScalingEnabled replace or
     * clear it.
     */
    private static MapSource selectedMapLayer = null;

    /**
     * When non-null, getFeatureTypeIds returns this list as is. setShownFeatureCategories sets it
     * back to null, so the ids are worked out again from the new categories.
     */
    private static List featureTypeIdsCache = null;

    /**
     * Parsed map_layer_list JSON. getMapLayerList fills it; clearMapLayerList and
     * updateCoreSettings null it so the next read parses the stored string again.
     */
    private static JSONObject mapLayerListCache = null;

    /**
     * The empty default sets are handed to getStringSet as fallbacks. The getters wrap the result
     * in a new HashSet, so callers that change the returned set never alter these shared defaults.
     */
    private static final Set defaultShownTutorialIds = new HashSet();
    /**
     * A null string default makes getString return null when the key was never written, and
     * callers test for that to mean "not set".
     */
    private static final String defaultInstallationId = null;
    private static final String defaultSelectedMarkerId = null;
    private static final String defaultRecordedRouteLocalId = null;
    private static final String defaultPlannedRouteId = null;
    private static final String defaultSelectedAnnotationListTabTitle = null;
    private static final Set defaultShownAnnotationIds = new HashSet();
    private static final Set defaultShownKeywordNames = new HashSet();
    private static final String defaultSelectedTrackerId = null;
    private static final String defaultNavigatedMarkerId = null;
    private static final Set defaultShownTrackerIds = new HashSet();
    // Defaults that no setting reads
    private static final String unusedDefaultValue = null;
    /**
     * Enum defaults are kept as constant names because the enum getters feed the stored string
     * straight to valueOf; for example, an absent speed_view_size reads back as
     * SpeedViewSize.Default.
     */
    private static final String defaultSpeedViewSize = SpeedViewSize.Default.toString();
    private static final String defaultSpeedViewUnit = SpeedViewUnit.Kmh.toString();
    private static final String defaultHeadingLineMode = HeadingLineMode.Hidden.toString();
    private static final Set defaultShownFeatureCategories = new HashSet();
    /**
     * Raw bits of the double -1.0. getForceDpiScalingFactor decodes them back, so a factor that
     * was never stored reads as -1.0.
     */
    private static final long defaultForceDpiScalingFactorBits = Double.doubleToLongBits(-1d);
    public static final String defaultMapType = null;
    public static final Set<String> defaultMapOverlays = new HashSet<String>();
    private static final String defaultShowOfflineMapPreview = null;
    private static final String defaultSubscriptionInfoText = null;
    private static final String defaultInAppProductsList = null;
    private static final String defaultAuthToken = null;
    private static final String defaultUserId = null;
    public static final String defaultEmail = null;
    public static final String defaultIcUserHash = null;
    private static final String defaultMqttClientCertificateId = null;
    private static final String defaultMqttClientCertificatePem = null;
    private static final String defaultMqttClientPrivateKey = null;
    private static final String defaultFirebaseRegistrationToken = null;
    private static final String unusedDefaultText = null;
    private static final String unusedDefaultString = null;
    private static final String defaultSyncDownloadId = null;
    private static final String defaultPendingSyncUploadId = null;
    private static final String defaultLastJournalId = null;
    public static final String defaultMapFeedbackContactName = null;
    public static final String defaultMapFeedbackContactPhone = null;
    public static final String defaultMapFeedbackContactEmail = null;
    public static final String defaultShareGroupId = null;
    private static final String defaultMainActivityPackageName = null;
    public static final String unusedPublicDefault = null;
    private static final String unusedDefaultName = null;
    private static final String unusedDefaultKey = null;
    private static final String unusedDefaultEntry = null;
    /**
     * Default enabled state for each FeatureKey, used by isFeatureEnabled when no kscust_feature_
     * key is stored. A key with no entry here counts as enabled.
     */
    private static HashMap featureEnabledDefaults = new HashMap();

    private static final String unusedDefaultSetting = null;
    private static final String defaultCustomColor = null;
    private static final String defaultAnnotationIconData = null;
    private static final String defaultAnnotationIconName = null;
    private static final String defaultAnnotationIconAllowedColors = null;
    private static final String defaultAnnotationColor = null;
    private static final String defaultAnnotationColorName = null;
    private static final String defaultSubscriptionExpirationDate = null;
    private static final String defaultCloudSettingsHash = null;
    private static final String defaultMapCacheKey = null;
    private static final String logTag = SettingsStore.class.getSimpleName();

    /**
     * Names of the preferences that hold subscription state. They are filled in the static block
     * below.
     */
    private static final ArrayList subscriptionPreferenceKeys = new ArrayList();

    static {
        // Runs once when the class loads. It fills the subscription key list and the feature
        // defaults before any method can read them.
        subscriptionPreferenceKeys.add("entered_subscription_token");
        subscriptionPreferenceKeys.add("subscription_info_text");
        subscriptionPreferenceKeys.add("in_app_products_list");
        subscriptionPreferenceKeys.add("active_subscription_token");
        subscriptionPreferenceKeys.add("subscription_type");
        subscriptionPreferenceKeys.add("subscription_expiration_date");
        subscriptionPreferenceKeys.add("subscription_status");
        subscriptionPreferenceKeys.add("free_use_token");
        subscriptionPreferenceKeys.add("extended_subscription_device_count_exceeded");

        // Every FeatureKey constant gets an entry: six start enabled, and CarDirections, Snooze
        // and Groups start disabled. The true fallback in isFeatureEnabled is therefore reached
        // only for a constant that has no entry here.
        featureEnabledDefaults.put(FeatureKey.Annotations, true);
        featureEnabledDefaults.put(FeatureKey.Collections, true);
        featureEnabledDefaults.put(FeatureKey.DrawAndMeasure, true);
        featureEnabledDefaults.put(FeatureKey.CarDirections, false);
        featureEnabledDefaults.put(FeatureKey.Snooze, false);
        featureEnabledDefaults.put(FeatureKey.Groups, false);
        featureEnabledDefaults.put(FeatureKey.ImportExportAnnotations, true);
        featureEnabledDefaults.put(FeatureKey.LocationInfo, true);
        featureEnabledDefaults.put(FeatureKey.ShareLocation, true);
    }

    /**
     * Each of these enums is stored by constant name and read back with valueOf. Renaming or
     * removing a constant makes an old stored value throw IllegalArgumentException on read.
     */
    public enum SpeedViewSize {
        Hidden,
        Default,
        Large
    }

    public enum HeadingLineMode {
        Hidden,
        OnWaters,
        Always
    }

    public enum SpeedViewUnit {
        Kmh,
        knots
    }

    /**
     * Each constant's name() completes a key of the form kscust_color_<name>; for example, Primary
     * reads kscust_color_Primary in getCustomColor.
     */
    public enum ThemeColorKey {
        Primary,
        PrimaryDark,
        ButtonFab,
        InfoBar,
        MainViewStatusBar,
        MainViewAppBar,
        MarkerTooltipBackground,
        DirectionArrowSelectedColor,
        ZoomBarBackground,
        ZoomButtonBackground
    }

    /**
     * isFeatureEnabled turns the constant name into a key with StringUtils.toSnakeCase and
     * prefixes it with kscust_feature_. The same prefix is what clearCustomFeatureSettings
     * removes.
     */
    public enum FeatureKey {
        Annotations,
        Collections,
        DrawAndMeasure,
        CarDirections,
        Snooze,
        Groups,
        ImportExportAnnotations,
        LocationInfo,
        ShareLocation
    }


    /**
     * Returns false until setApplicationUpdateRequired stores a value.
     */
    public static boolean isAppConfigurationUpdateRequired(Context context) {
        return getPreferences(context).getBoolean("applicationUpdateRequired", false);
    }

    /**
     * The Boolean is unboxed by putBoolean, so passing null throws NullPointerException before
     * anything is written.
     */
    public static void setApplicationUpdateRequired(Context context, Boolean cfgUpdateRequired) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("applicationUpdateRequired", cfgUpdateRequired);
        editor.apply();
    }

    /**
     * Returns false until setDataResyncRequired has run.
     */
    public static boolean isDataResyncRequired(Context context) {
        return getPreferences(context).getBoolean("dataResyncRequired", false);
    }

    /**
     * The Boolean is unboxed here as well; null throws before the write.
     */
    public static void setDataResyncRequired(Context context, Boolean dataResyncRequired) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("dataResyncRequired", dataResyncRequired);
        editor.apply();
    }

    /**
     * Returns the id only when a selection exists and its stored type equals the one asked for.
     * For example, a LongPress selection asked for with another type gives null.
     */
    public static String getSelectedMarkerId(Context context, MapSelection.SelectionType type) {
        MapSelection marker = getSelectedMarker(context);
        if(marker != null && marker.type.equals(type) )
        {
            return marker.id;
        }
        return null;
    }

    /**
     * Rebuilds the selection from four keys that saveSelectedMarker writes together. The id
     * decides whether a selection exists. If the stored type is missing or names no constant,
     * valueOf throws, the catch clears all four keys and null is returned, so one bad value cannot
     * keep failing.
     */
    public static MapSelection getSelectedMarker(Context context) {
        String selectedMarkerId = getPreferences(context).getString("selected_marker_id", defaultSelectedMarkerId);
        if(selectedMarkerId != null) {
            MapSelection mapSelection = new MapSelection();
            mapSelection.id = selectedMarkerId;
            try {
                mapSelection.type = MapSelection.SelectionType.valueOf(getPreferences(context).getString("selected_marker_type", null));
            }
            catch(Exception e) {
                Log.e(logTag, "getSelectedMarker failed. Invalid marker type.");
                clearSelectedMarker(context);
                return null;
            }
            // Coordinates are stored as floats, about seven significant digits, so a position read
            // back can differ slightly from the one saved.
            float latitude = getPreferences(context).getFloat("selected_marker_lat", 0f);
            float longitude = getPreferences(context).getFloat("selected_marker_lon", 0f);
            // Zero in either coordinate is taken as no location, which matches the 0f pair
            // saveSelectedMarker writes when it is given no location.
            if(latitude != 0 && longitude != 0) {
                mapSelection.location = new LatLng(latitude, longitude);
            }
            return mapSelection;
        }
        return null;
    }


    /**
     * Stores a selection without a position; both coordinates are written as 0f, and
     * getSelectedMarker then leaves location unset.
     */
    public static void setSelectedMarker(Context context, MapSelection.SelectionType type, String markerId) {
        saveSelectedMarker(context, type, markerId, null);
    }

    /**
     * Removes all four selection keys in one edit, so a later getSelectedMarker finds no id and
     * returns null.
     */
    public static void clearSelectedMarker(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove("selected_marker_id");
        editor.remove("selected_marker_type");
        editor.remove("selected_marker_lat");
        editor.remove("selected_marker_lon");
        editor.apply();
    }

    /**
     * type must be non-null, because its toString is called before the write. A null markerId
     * makes putString remove the id key, after which getSelectedMarker reports no selection.
     * Latitude and longitude are narrowed from double to float.
     */
    public static void saveSelectedMarker(Context context, MapSelection.SelectionType type, String markerId, LatLng location) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("selected_marker_id", markerId);
        editor.putString("selected_marker_type", type.toString());
        if(location != null) {
            editor.putFloat("selected_marker_lat", (float) location.getLatitude());
            editor.putFloat("selected_marker_lon", (float) location.getLongitude());
        }
        else {
            editor.putFloat("selected_marker_lat", 0f);
            editor.putFloat("selected_marker_lon", 0f);
        }
        editor.apply();
    }



    /**
     * Same layout as saveSelectedMarker under navigated_ keys. A null location writes 0f for both
     * coordinates, which getNavigatedMarker reads as no location.
     */
    public static void setNavigatedMarker(Context context, MapSelection.SelectionType type, String markerId, LatLng location) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("navigated_marker_id", markerId);
        editor.putString("navigated_marker_type", type.toString());
        if(location != null) {
            editor.putFloat("navigated_marker_lat", (float) location.getLatitude());
            editor.putFloat("navigated_marker_lon", (float) location.getLongitude());
        }
        else {
            editor.putFloat("navigated_marker_lat", 0f);
            editor.putFloat("navigated_marker_lon", 0f);
        }
        editor.apply();
    }

    /**
     * Rebuilds the navigated selection the way getSelectedMarker does. It expects
     * navigated_marker_type to be present whenever the id is, as setNavigatedMarker writes both
     * together; otherwise valueOf throws to the caller.
     */
    public static MapSelection getNavigatedMarker(Context context) {
        String navigatedMarkerId = getPreferences(context).getString("navigated_marker_id", defaultNavigatedMarkerId);
        if(navigatedMarkerId != null) {
            MapSelection mapSelection = new MapSelection();
            mapSelection.id = navigatedMarkerId;
            mapSelection.type = MapSelection.SelectionType.valueOf(getPreferences(context).getString("navigated_marker_type", null));
            float latitude = getPreferences(context).getFloat("navigated_marker_lat", 0f);
            float longitude = getPreferences(context).getFloat("navigated_marker_lon", 0f);
            if(latitude != 0 && longitude != 0) {
                mapSelection.location = new LatLng(latitude, longitude);
            }
            return mapSelection;
        }
        return null;
    }

    /**
     * Removes the four navigated_ keys together so getNavigatedMarker returns null afterwards.
     */
    public static void clearNavigatedMarker(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove("navigated_marker_id");
        editor.remove("navigated_marker_type");
        editor.remove("navigated_marker_lat");
        editor.remove("navigated_marker_lon");
        editor.apply();
    }

    /**
     * Parses map_type only while the cache is empty. When no map type is stored, null is returned
     * and the file is checked again on the next call. Callers share one MapSource instance until
     * the cache is reset.
     */
    public static MapSource getMapType(Context context) {
        if(selectedMapLayer == null) {
            String mapTypeString = getPreferences(context).getString("map_type", defaultMapType);
            if(mapTypeString != null) {
                selectedMapLayer = MapSource.fromJsonString(context, mapTypeString);
            }
        }
        return selectedMapLayer;
    }

    /**
     * Drops only the in-memory layer; the stored map_type stays and is parsed again on the next
     * getMapType.
     */
    public static void resetMapType() {
        selectedMapLayer = null;
    }

    /**
     * A null layer stores null, which removes map_type, and caches null. The cache is set after
     * apply so readers get the new layer straight away without parsing it again.
     */
    public static void setMapType(Context context, MapSource mapLayer) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("map_type", (mapLayer != null ? mapLayer.getJson().toString() : null));
        editor.apply();
        selectedMapLayer = mapLayer;
    }

    /**
     * Parses each stored JSON string into a MapSource and returns a new mutable list. The order
     * follows the string set's iteration order, not the order in which overlays were added.
     */
    public static List getMapOverlays(Context context) {
        List mapOverlays = new ArrayList();
        for (String mapLayerString : getPreferences(context).getStringSet("map_overlays", defaultMapOverlays)) {
            mapOverlays.add(MapSource.fromJsonString(context, mapLayerString));
        }
        return mapOverlays;
    }

    /**
     * Replaces the whole overlay set with the JSON of each given overlay. Two overlays whose JSON
     * is identical end up as a single entry.
     */
    private static void saveMapOverlays(Context context, List mapOverlays) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        Set<String> mapLayerStrings = new HashSet<>();
        for (MapSource mapOverlay : (List<MapSource>) mapOverlays) {
            mapLayerStrings.add(mapOverlay.getJson().toString());
        }
        editor.putStringSet("map_overlays", mapLayerStrings);
        editor.apply();
    }

    /**
     * Keeps only the overlays whose category equals the current base layer's category and sorts
     * them by ascending zOrder. For example, zOrders 3 and 1 come back as 1, 3. It expects
     * getMapType to return a layer.
     */
    public static List<MapSource> getMapOverlaysByGroup(Context context) {
        MapSource selectedMapLayer = getMapType(context);
        List selectedOverlays = new ArrayList();
        for(MapSource overlay : (List<MapSource>) getMapOverlays(context)) {
            if(overlay.category.equals(selectedMapLayer.category)) {
                selectedOverlays.add(overlay);
            }
        }
        // Collections.sort is stable, so overlays with equal zOrder keep the order getMapOverlays
        // gave them.
        Collections.sort(selectedOverlays, new Comparator<MapSource>(){
            public int compareByZOrder(MapSource m1, MapSource m2) {
                return Integer.valueOf(m1.zOrder).compareTo(Integer.valueOf(m2.zOrder));
            }
            @Override
            public int compare(MapSource m1, MapSource m2) {
                return compareByZOrder(m1, m2);
            }
        });
        return selectedOverlays;
    }



    /**
     * Reads the stored list, appends the overlay unless an equal MapSource is already there, and
     * always saves the list back.
     */
    public static void addMapOverlay(Context context, MapSource mapOverlay) {
        List mapOverlays = getMapOverlays(context);
        if(!mapOverlays.contains(mapOverlay)) {
            mapOverlays.add(mapOverlay);
        }
        saveMapOverlays(context, mapOverlays);
    }

    /**
     * Removes the first overlay equal to the given one, if any, and saves the list back even when
     * nothing was removed.
     */
    public static void removeMapOverlay(Context context, MapSource mapOverlay) {
        List mapOverlays = getMapOverlays(context);
        if(mapOverlays.contains(mapOverlay)) {
            mapOverlays.remove(mapOverlay);
        }
        saveMapOverlays(context, mapOverlays);
    }

    // Note: selectedOverlays must be non-null list
    public static String joinMapIds(MapSource selectedMapLayer, List selectedOverlays) {
        // Starts with the base layer id and appends each overlay id after a comma. A base layer a
        // with overlays b and c gives "a,b,c"; an empty list gives just "a".
        String ids = selectedMapLayer.id;
        Iterator iterator = selectedOverlays.iterator();
        while (iterator.hasNext()) {
            MapSource selectedOverlay = (MapSource) iterator.next();
            ids = ids + "," + selectedOverlay.id;
        }
        return ids;
    }

    public static void setSubscribedToSubscriptionTopic(Context context, String topic) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("subscribed_to_subscription_topic", topic);
        editor.apply();
    }

    /**
     * Returns null when no topic was stored.
     */
    public static String getSubscribedToSubscriptionTopic(Context context) {
        return getPreferences(context).getString("subscribed_to_subscription_topic", null);
    }

    /**
     * -1 means no version has been stored yet.
     */
    public static int getSuggestedFeaturesDbVersionDownload(Context context) {
        return getPreferences(context).getInt("suggested_features_db_version_download", -1);
    }

    public static void setSuggestedFeaturesDbVersionDownload(Context context, int version) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("suggested_features_db_version_download", version);
        editor.apply();
    }

    /**
     * Creates the id through InstallationIdProvider on first use and stores it, so every later
     * call returns the stored value without asking the provider again.
     */
    public static String getInstallationId(Context context) {
        String installationId = getPreferences(context).getString("installation_id", defaultInstallationId);
        if (installationId == null) {
            installationId = InstallationIdProvider.getInstallationId(context);
            SharedPreferences.Editor editor = getPreferences(context).edit();
            editor.putString("installation_id", installationId);
            editor.apply();
        }
        return installationId;
    }

    /**
     * Returns null until a cloud_settings_hash value has been stored.
     */
    public static String getCloudSettingsHash(Context context) {
        return getPreferences(context).getString("cloud_settings_hash", defaultCloudSettingsHash);
    }

    /**
     * Returns a copy, because the set that getStringSet returns must not be changed by callers.
     */
    public static Set getShownTutorialIds(Context context) {
        return new HashSet(getPreferences(context).getStringSet("shown_tutorial_ids", defaultShownTutorialIds));
    }

    /**
     * Read, change, save: works on the copy and writes the whole set back.
     */
    public static void removeShownTutorialId(Context context, String tutorialId) {
        Set tutorialIds = getShownTutorialIds(context);
        tutorialIds.remove(tutorialId);
        saveShownTutorialIds(context, tutorialIds);
    }

    /**
     * A null set stores the empty default. Any other set is copied again, so a caller that keeps
     * changing its own set does not alter the value handed to the editor.
     */
    private static void saveShownTutorialIds(Context context, Set tutorialIds) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (tutorialIds == null) {
            editor.putStringSet("shown_tutorial_ids", defaultShownTutorialIds);
        } else {
            editor.putStringSet("shown_tutorial_ids", new HashSet(tutorialIds));
        }
        editor.apply();
    }

    /**
     * Adding an id that is already present leaves the set unchanged but still writes it.
     */
    public static void addShownTutorialId(Context context, String tutorialId) {
        Set tutorialIds = getShownTutorialIds(context);
        tutorialIds.add(tutorialId);
        saveShownTutorialIds(context, tutorialIds);
    }

    // A dismissed older showcase also counts as a shown tutorial
    public static boolean isTutorialShown(Context context, String tutorialId) {

        // Each case maps a tutorial id to showcase ids kept in a separate preferences file; one
        // dismissed showcase is enough to return true. Otherwise, and for any id with no case,
        // control falls through to the shown_tutorial_ids lookup.
        switch(tutorialId) {
            case "tutorial_autorotate":
                if (isShowcaseDismissed(context, "autorotatetutorial")) {
                    return true;
                }
                break;
            case "tutorial_zooming":
                if (isShowcaseDismissed(context, "welcome_2017_08_app_bar") ||
                    isShowcaseDismissed(context, "welcome_2018_03_add_button")) {
                    return true;
                }
                break;
            case "tutorial_quick_navigation":
                if (isShowcaseDismissed(context, "navigationtutorial")) {
                    return true;
                }
                break;
            case "tutorial_route_planning":
                if (isShowcaseDismissed(context, "routeplanningtutorial_2018_03")) {
                    return true;
                }
                break;
            case "tutorial_marker":
                if (isShowcaseDismissed(context, "markertutorial")) {
                    return true;
                }
                break;
            // Checks the same two showcases as tutorial_zooming. As the last case it needs no
            // break to reach the set lookup.
            case "tutorial_layers": {
                if (isShowcaseDismissed(context, "welcome_2017_08_app_bar") ||
                    isShowcaseDismissed(context, "welcome_2018_03_add_button")) {
                    return true;
                }
            }
        }

        // Reads the stored set directly without copying it, since it only calls contains.
        return getPreferences(context).getStringSet("shown_tutorial_ids", defaultShownTutorialIds).contains(tutorialId);
    }

    /**
     * Returns a copy that callers may change before passing it to setShownFeatureCategories.
     */
    public static Set getShownFeatureCategories(Context context) {
        return new HashSet(getPreferences(context).getStringSet("shown_feature_categories", defaultShownFeatureCategories));
    }

    /**
     * Adds or removes one category id on a copy and saves the whole set. Removing an id that is
     * absent still rewrites the set.
     */
    public static void setFeatureCategoryShown(Context context, String featureCategoryId, boolean shown) {
        Set featureCategoryIds = getShownFeatureCategories(context);
        if(shown) {
            featureCategoryIds.add(featureCategoryId);
        }
        else {
            featureCategoryIds.remove(featureCategoryId);
        }
        setShownFeatureCategories(context, featureCategoryIds);
    }

    /**
     * A null set stores the empty default. Clearing featureTypeIdsCache afterwards makes
     * getFeatureTypeIds build its list again from the new categories.
     */
    public static void setShownFeatureCategories(Context context, Set featureCategoryIds) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove("shown_feature_categories");
        if(featureCategoryIds == null) {
            editor.putStringSet("shown_feature_categories", defaultShownFeatureCategories);
        } else {
            editor.putStringSet("shown_feature_categories", new HashSet(featureCategoryIds));
        }
        editor.apply();
        Log.d(logTag, "*** setShownFeatureCategories *** " + featureCategoryIds);

        featureTypeIdsCache = null;
    }

    /**
     * Walks categories, then each category's feature_categories, and for every entry whose id is
     * among the shown categories collects its feature_type_ids. For example, shown {"a"} with
     * entries a:["x","y"] and b:["z"] gives ["x","y"]. Ids are not de-duplicated. Any exception,
     * including a null layer list, stops the walk and returns what was collected so far.
     */
    public static List getFeatureTypeIds(Context context) {
        if(featureTypeIdsCache != null) {
            return featureTypeIdsCache;
        }

        Set featureCategoryIds = getShownFeatureCategories(context);
        List featureTypeIds = new ArrayList();

        JSONObject mapLayerList = getMapLayerList(context);
        try {
            JSONArray categories = mapLayerList.getJSONArray("categories");
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                if (category.has("feature_categories")) {
                    JSONArray layerFeatureCategories = category.getJSONArray("feature_categories");
                    for (int j = 0; j < layerFeatureCategories.length(); j++) {
                        JSONObject layerFeatureCategory = layerFeatureCategories.getJSONObject(j);
                        if(featureCategoryIds.contains(layerFeatureCategory.getString("id"))) {
                            JSONArray jsonFeatureTypeIds = layerFeatureCategory.getJSONArray("feature_type_ids");
                            for (int k = 0; k < jsonFeatureTypeIds.length(); k++) {
                                featureTypeIds.add(jsonFeatureTypeIds.getString(k));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return featureTypeIds;
    }

    /**
     * Of the categories that have feature_categories, the last one wins. For example,
     * server_version 3 then 5 gives 5. optInt gives 0 when server_version is missing or not a
     * number. The result stays null when no category qualifies or the layer list cannot be read.
     */
    public static Integer getFeatureCategoriesServerVersion(Context context) {
        JSONObject mapLayerList = getMapLayerList(context);
        Integer suggestedFeaturesDbServerVersion = null;
        try {
            JSONArray categories = mapLayerList.getJSONArray("categories");
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                if (category.has("feature_categories")) {
                    suggestedFeaturesDbServerVersion = category.optInt("server_version");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return suggestedFeaturesDbServerVersion;
    }


    /**
     * Storing null removes the key, after which getUserId returns null.
     */
    public static void setUserId(Context context, String userId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("user_id", userId);
        editor.apply();
    }

    public static String getUserId(Context context) {
        return getPreferences(context).getString("user_id", defaultUserId);
    }

    /**
     * Storing null removes the key, after which getEmail returns null.
     */
    public static void setEmail(Context context, String email) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("email", email);
        editor.apply();
    }

    public static String getEmail(Context context) {
        return getPreferences(context).getString("email", defaultEmail);
    }

    public static void setEmailConfirmed(Context context, boolean emailConfirmed) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("email_confirmed", emailConfirmed);
        editor.apply();
    }

    /**
     * Boxed return type, but the value comes from getBoolean with a false default and so is never
     * null.
     */
    public static Boolean getEmailConfirmed(Context context) {
        return getPreferences(context).getBoolean("email_confirmed", false);
    }

    /**
     * 0 means no reminder time has been stored.
     */
    public static long getEmailLastConfirmRemindTime(Context context) {
        return getPreferences(context).getLong("email_last_confirm_remind_time", 0);
    }

    public static void setEmailLastConfirmRemindTime(Context context, long time) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("email_last_confirm_remind_time", time);
        editor.apply();
    }

    /**
     * -1 means no version has been stored yet.
     */
    public static int getAppVersion(Context context) {
        return getPreferences(context).getInt("app_version", -1);
    }

    // Both versions are compared without their millions part
    public static int getAppVersionDifference(Context context, int newAppVersion) {
        // A stored value that is missing stays -1 through the loop below, so the difference
        // becomes newAppVersion + 1 after its reduction.
        int oldAppVersion = getPreferences(context).getInt("app_version", -1);

        // Strips whole millions while the value is strictly greater than one million. For example,
        // 2001234 becomes 1234, while exactly 1000000 is left as it is.
        while(oldAppVersion > 1000000) {
            oldAppVersion -= 1000000;
        }

        while(newAppVersion > 1000000) {
            newAppVersion -= 1000000;
        }

        // For example, stored 2001234 and new 2001240 both reduce, to 1234 and 1240, giving 6; a
        // negative result means the new version is lower.
        return newAppVersion - oldAppVersion;
    }


    public static void setAppVersion(Context context, int appVersion) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("app_version", appVersion);
        editor.apply();
    }

    /**
     * -1 means the value has never been stored.
     */
    public static int getWhatsNewSinceAppVersion(Context context) {
        return getPreferences(context).getInt("WHATS_NEW_SINCE_APP_VERSION", -1);
    }

    public static void setWhatsNewSinceAppVersion(Context context, int appVersion) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("WHATS_NEW_SINCE_APP_VERSION", appVersion);
        editor.apply();
    }

    /**
     * Falls back to "android" when no app_type was stored, for instance before any cloud settings
     * arrived.
     */
    public static String getAppType(Context context) {
        return getPreferences(context).getString("app_type", "android");
    }

    public static String getIcUserHash(Context context) {
        return getPreferences(context).getString("ic_user_hash", defaultIcUserHash);
    }

    public static void setEnteredSubscriptionToken(Context context, String token) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("entered_subscription_token", token);
        editor.apply();
    }

    /**
     * Defaults to an empty string, so callers can test its length without a null check.
     */
    public static String getEnteredSubscriptionToken(Context context) {
        return getPreferences(context).getString("entered_subscription_token", "");
    }

    /**
     * Resets every subscription field the validity check reads. Writing null for the expiration
     * removes that key, so getSubscriptionExpirationMillis then returns 0 and isSubscriptionValid
     * returns false. The info text, product list and free-use token are left as they are.
     */
    public static void clearSubscription(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();

        editor.putString("entered_subscription_token", "");
        editor.putString("active_subscription_token", "");
        editor.putString("subscription_type", "");
        editor.putString("subscription_expiration_date", null);
        editor.putString("subscription_status", "");
        editor.putString("extended_subscription_device_count_exceeded", "");

        editor.apply();
    }

    /**
     * Set by updateCoreSettings when a subscription stops being valid during an update, and
     * cleared there when it is valid.
     */
    public static boolean isSubscriptionExpirationNotifyPending(Context context) {
        return getPreferences(context).getBoolean("subscription_notify_pending", false);
    }

    public static void setSubscriptionNotifyPending(Context context, boolean isPending) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("subscription_notify_pending", isPending);
        editor.apply();
    }

    public static void setSubscriptionTokenAttachedToAnotherAccount(Context context, boolean attached) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("subscription_token_attached_to_another_account", attached);
        editor.apply();
    }

    public static boolean isSubscriptionTokenAttachedToAnotherAccount(Context context) {
        return getPreferences(context).getBoolean("subscription_token_attached_to_another_account", false);
    }

    /**
     * The status "valid" also needs the current time to be before the expiration; for example, an
     * expiration of "100" becomes 100000 ms, and the subscription is valid only while
     * currentTimeMillis is below that. "fixed_valid" ignores the date, and any other status,
     * including the empty default, is invalid.
     */
    public static boolean isSubscriptionValid(Context context) {

        if("valid".equals(getSubscriptionStatus(context))) {
            if(System.currentTimeMillis() < getSubscriptionExpirationMillis(context)) {
                return true;
            }
        }
        else {
            if("fixed_valid".equals(getSubscriptionStatus(context))) {
                return true;
            }
        }
        return false;
    }

    // The expiration date is stored in epoch seconds
    public static long getSubscriptionExpirationMillis(Context context) {

        // An absent or empty value gives 0. A value that is not a whole number makes Long.valueOf
        // throw NumberFormatException to the caller.
        long millis = 0;
        String expDateStr = getPreferences(context).getString("subscription_expiration_date", defaultSubscriptionExpirationDate);

        if(!TextUtils.isEmpty(expDateStr)) {
            Long expDateEpoch = Long.valueOf(expDateStr);
            // Seconds times 1000 gives milliseconds; for example, "100" yields 100000.
            millis = expDateEpoch * 1000;
        }
        return millis;
    }

    /**
     * Same parse as getSubscriptionExpirationMillis, but an absent or empty value gives null
     * instead of 0.
     */
    public static Date getSubscriptionExpirationDate(Context context) {
        String expDateStr = getPreferences(context).getString("subscription_expiration_date", defaultSubscriptionExpirationDate);
        Date date = null;
        if(!TextUtils.isEmpty(expDateStr)) {
            Long expDateEpoch = Long.valueOf(expDateStr);
            date = new Date(expDateEpoch * 1000);
        }
        return date;
    }

    /**
     * An empty string, never null, when no status was stored, so equals checks need no null guard.
     */
    public static String getSubscriptionStatus(Context context) {
        return getPreferences(context).getString("subscription_status", "");
    }

    public static String getActiveSubscriptionToken(Context context) {
        return getPreferences(context).getString("active_subscription_token", "");
    }

    public static String getSubscriptionType(Context context) {
        return getPreferences(context).getString("subscription_type", "");
    }

    public static String getSubscriptionInfoText(Context context) {
        return getPreferences(context).getString("subscription_info_text", defaultSubscriptionInfoText);
    }

    public static String getSubscriptionPromoText(Context context) {
        return getPreferences(context).getString("subscription_promo_text", "");
    }

    /**
     * The stored JSON must be an object with a products array. null is returned when nothing is
     * stored or parsing fails; the JSONException is only printed.
     */
    public static JSONArray getInAppProductsList(Context context) {
        String productList = getPreferences(context).getString("in_app_products_list", defaultInAppProductsList);
        JSONArray products = null;
        if(productList != null) {
            try {
                JSONObject obj = new JSONObject(productList);
                products = obj.getJSONArray("products");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return products;
    }

    /**
     * Empty string when unset; clearSubscription also resets it to an empty string.
     */
    public static String getExtendedSubscriptionDeviceCountExceeded(Context context) {
        return getPreferences(context).getString("extended_subscription_device_count_exceeded", "");
    }

    /**
     * Returns null until setMapFeedbackContactName stores a value.
     */
    public static String getMapFeedbackContactName(Context context) {
        return getPreferences(context).getString("map_feedback_contact_name", defaultMapFeedbackContactName);
    }

    public static void setMapFeedbackContactName(Context context, String mapFeedbackContactName) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("map_feedback_contact_name", mapFeedbackContactName);
        editor.apply();
    }

    public static String getMapFeedbackContactPhone(Context context) {
        return getPreferences(context).getString("map_feedback_contact_phone", defaultMapFeedbackContactPhone);
    }

    public static void setMapFeedbackContactPhone(Context context, String mapFeedbackContactPhone) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("map_feedback_contact_phone", mapFeedbackContactPhone);
        editor.apply();
    }

    public static String getMapFeedbackContactEmail(Context context) {
        return getPreferences(context).getString("map_feedback_contact_email", defaultMapFeedbackContactEmail);
    }

    public static void setMapFeedbackContactEmail(Context context, String mapFeedbackContactEmail) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("map_feedback_contact_email", mapFeedbackContactEmail);
        editor.apply();
    }

    /**
     * False until setTermsAndConditionsAccepted stores true.
     */
    public static boolean isTermsAndConditionsAccepted(Context context) {
        return getPreferences(context).getBoolean("terms_and_conditions_accepted", false);
    }

    public static void setTermsAndConditionsAccepted(Context context, boolean termsAndConditionsAccepted) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("terms_and_conditions_accepted", termsAndConditionsAccepted);
        editor.apply();
    }

    /**
     * Shares its key with setDefaultFilterGroupUri, so whichever of the two runs last decides the
     * stored value.
     */
    public static void setDefaultFilterGroupId(Context context, String defaultFilterGroupId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("default_filter_group_id", defaultFilterGroupId);
        editor.apply();
    }

    /**
     * Stores the URI's string form under the same key as a plain id. The uri must be non-null,
     * because toString is called on it.
     */
    public static void setDefaultFilterGroupUri(Context context, Uri uri) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("default_filter_group_id", uri.toString());
        editor.apply();
    }

    public static String getMainActivityPackageName(Context context) {
        return getPreferences(context).getString("main_activity_package_name", defaultMainActivityPackageName);
    }

    public static void setMainActivityPackageName(Context context, String mainActivityPackageName) {
        SharedPreferences.Editor editor = getPreferences(context).edit();

        editor.putString("main_activity_package_name", mainActivityPackageName);

        editor.apply();
    }

    /**
     * Returns a copy that callers may change before passing it to saveShownTrackerIds.
     */
    public static Set getShownTrackerIds(Context context) {
        return new HashSet(getPreferences(context).getStringSet("shown_tracker_ids", defaultShownTrackerIds));
    }

    /**
     * Returns null when no tracker has been selected.
     */
    public static String getSelectedTrackerId(Context context) {
        return getPreferences(context).getString("selected_tracker_id", defaultSelectedTrackerId);
    }

    public static void setSelectedTrackerId(Context context, String trackerId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();

        editor.putString("selected_tracker_id", trackerId);

        editor.apply();
    }

    /**
     * Trackers start disabled until setTrackersEnabled stores true.
     */
    public static boolean isTrackersEnabled(Context context) {
        return getPreferences(context).getBoolean("trackers_enabled", false);
    }

    public static void setTrackersEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("trackers_enabled", enabled);
        editor.apply();
    }

    /**
     * A null set stores the empty default; any other set is copied before being handed to the
     * editor.
     */
    public static void saveShownTrackerIds(Context context, Set trackerIds) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if(trackerIds == null) {
            editor.putStringSet("shown_tracker_ids", defaultShownTrackerIds);
        } else {
            editor.putStringSet("shown_tracker_ids", new HashSet(trackerIds));
        }
        editor.apply();
    }

    /**
     * A null id is ignored and nothing is written. Otherwise the id is added or removed on a copy
     * and the whole set is saved.
     */
    public static void setTrackerShown(Context context, String id, boolean shown) {
        if(id != null) {
            Set shownTrackerIds = getShownTrackerIds(context);
            if(shown) {
                shownTrackerIds.add(id);
            } else {
                shownTrackerIds.remove(id);
            }
            saveShownTrackerIds(context, shownTrackerIds);
        }
    }

    /**
     * A null set stores the empty default; any other set is copied first.
     */
    private static void saveShownAnnotationIds(Context context, Set annotationIds) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if(annotationIds == null) {
            editor.putStringSet("shown_annotation_ids", defaultShownAnnotationIds);
        } else {
            editor.putStringSet("shown_annotation_ids", new HashSet(annotationIds));
        }
        editor.apply();
    }

    /**
     * Returns a copy that callers may change safely.
     */
    public static Set getShownAnnotationIds(Context context) {
        return new HashSet(getPreferences(context).getStringSet("shown_annotation_ids", defaultShownAnnotationIds));
    }

    /**
     * Takes the union of the stored ids and the new ones; annotationIds must be non-null, because
     * addAll throws on null.
     */
    public static void addShownAnnotationIds(Context context, Set annotationIds) {
        Set shownAnnotationIds = getShownAnnotationIds(context);
        shownAnnotationIds.addAll(annotationIds);
        saveShownAnnotationIds(context, shownAnnotationIds);
    }

    /**
     * Returns a copy of the stored names, or an empty set when none are stored.
     */
    public static Set getShownKeywordNames(Context context) {
        return new HashSet(getPreferences(context).getStringSet("shown_keyword_names", defaultShownKeywordNames));
    }


    /**
     * Returns null when no tab title has been saved.
     */
    public static String getSelectedAnnotationListTabTitle(Context context) {
        return getPreferences(context).getString("selected_annotation_list_tab_title", defaultSelectedAnnotationListTabTitle);
    }

    public static void setSelectedAnnotationListTabTitle(Context context, String tabTitle) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("selected_annotation_list_tab_title", tabTitle);
        editor.apply();
    }

    public static void setFullSyncEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("full_sync_enabled", enabled);
        editor.apply();
    }

    /**
     * Full sync is on unless false has been stored.
     */
    public static boolean isFullSyncEnabled(Context context) {
        return getPreferences(context).getBoolean("full_sync_enabled", true);
    }

    public static void setTrackLocationEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("track_location_enabled", enabled);
        editor.apply();
    }

    /**
     * Location tracking is off unless true has been stored.
     */
    public static boolean isTrackLocationEnabled(Context context) {
        return getPreferences(context).getBoolean("track_location_enabled", false);
    }

    public static void setMapCenterMode(Context context, String mode) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("map_center_mode", mode);
        editor.apply();
    }

    /**
     * The mode is kept as a string, with "2" returned when none was stored.
     */
    public static String getMapCenterMode(Context context) {
        return getPreferences(context).getString("map_center_mode", "2");
    }

    /**
     * Returns null until setSyncDownloadId stores a value.
     */
    public static String getSyncDownloadId(Context context) {
        return getPreferences(context).getString("sync_download_id", defaultSyncDownloadId);
    }

    public static void setSyncDownloadId(Context context, String syncDownloadId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("sync_download_id", syncDownloadId);
        editor.apply();
    }

    /**
     * Returns null when no upload is pending; storing null removes the key again.
     */
    public static String getPendingSyncUploadId(Context context) {
        return getPreferences(context).getString("pending_sync_upload_id", defaultPendingSyncUploadId);
    }

    public static void setPendingSyncUploadId(Context context, String syncUploadId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("pending_sync_upload_id", syncUploadId);
        editor.apply();
        Log.d(logTag, "setPendingSyncUploadId: " + syncUploadId);
    }

    /**
     * Returns null until a journal id has been stored.
     */
    public static String getLastJournalId(Context context) {
        return getPreferences(context).getString("last_journal_id", defaultLastJournalId);
    }

    public static void setLastJournalId(Context context, String lastJournalId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("last_journal_id", lastJournalId);
        editor.apply();
    }

    /**
     * -1 means no periodic sync time has been stored.
     */
    public static long getLastPeriodicSyncTime(Context context) {
        return getPreferences(context).getLong("last_periodic_sync_time", -1);
    }

    public static void setLastPeriodicSyncTime(Context context, long time) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("last_periodic_sync_time", time);
        editor.apply();
    }

    public static void setAuthToken(Context context, String authToken) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("auth_token", authToken);
        editor.apply();
    }

    /**
     * Returns null when no token was stored.
     */
    public static String getAuthToken(Context context) {
        return getPreferences(context).getString("auth_token", defaultAuthToken);
    }

    /**
     * Both null and an empty string count as having no token.
     */
    public static boolean hasAuthToken(Context context) {
        return !TextUtils.isEmpty(getAuthToken(context));
    }

    /**
     * Count of stored annotation colours, read without the hasCustomName check; 0 when unset.
     */
    public static int getAnnotationColorCount(Context context) {
        return getPreferences(context).getInt("kscust_annotation_color_count", 0);
    }

    /**
     * Returns null without a custom name. Otherwise it reads kscust_annotation_color_<index>; for
     * example, index 2 reads kscust_annotation_color_2, and a missing key gives null.
     */
    public static String getAnnotationColor(Context context, int index) {

        if(!SettingsStore.hasCustomName(context)) {
            return null;
        }

        String color = getPreferences(context).getString("kscust_annotation_color_" + index, defaultAnnotationColor);
        return color;
    }

    /**
     * Same gating and key pattern as getAnnotationColor, with the kscust_annotation_color_name_
     * prefix.
     */
    public static String getAnnotationColorName(Context context, int index) {

        if(!SettingsStore.hasCustomName(context)) {
            return null;
        }

        String name = getPreferences(context).getString("kscust_annotation_color_name_" + index, defaultAnnotationColorName);
        return name;
    }

    /**
     * Count of stored annotation icons, read without the hasCustomName check; 0 when unset.
     */
    public static int getAnnotationIconCount(Context context) {
        return getPreferences(context).getInt("kscust_annotation_icon_count", 0);
    }

    /**
     * Icons are stored as Base64 text. Invalid Base64 makes Base64.decode throw
     * IllegalArgumentException, and bytes that are not an image make decodeByteArray return null.
     */
    public static Bitmap getAnnotationIcon(Context context, int index) {

        if(!SettingsStore.hasCustomName(context)) {
            return null;
        }

        String iconString = getPreferences(context).getString("kscust_annotation_icon_" + index, defaultAnnotationIconData);
        if(iconString != null) {
            byte[] bytes = Base64.decode(iconString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return null;
    }

    /**
     * Same gating and key pattern as getAnnotationColor, with the kscust_annotation_icon_name_
     * prefix.
     */
    public static String getAnnotationIconName(Context context, int index) {

        if(!SettingsStore.hasCustomName(context)) {
            return null;
        }

        String name = getPreferences(context).getString("kscust_annotation_icon_name_" + index, defaultAnnotationIconName);
        return name;
    }

    /**
     * Parses a comma-separated list of integers; for example, "1,2,3" gives [1, 2, 3]. An empty or
     * missing value gives null. An item with spaces or an empty item, such as in "1,,2", makes
     * parseInt throw NumberFormatException.
     */
    public static ArrayList getAnnotationIconAllowedColors(Context context, int index) {

        if(!SettingsStore.hasCustomName(context)) {
            return null;
        }

        ArrayList returnList = null;
        String items = getPreferences(context).getString("kscust_annotation_icon_allowed_colors_" + index, defaultAnnotationIconAllowedColors);
        if(!TextUtils.isEmpty(items)) {
            String[] splitItems = items.split(",");
            returnList = new ArrayList<Integer>();
            for (String item : splitItems){
                returnList.add(Integer.parseInt(item));
            }
        }
        return returnList;
    }

    /**
     * Without a custom name, or with no colour stored for the key, the caller's defaultColor is
     * returned. A stored value such as "#FF0000" goes through Color.parseColor, giving 0xFFFF0000;
     * an unparseable string throws IllegalArgumentException.
     */
    public static int getCustomColor(Context context, ThemeColorKey colorKey, int defaultColor) {

        if(!SettingsStore.hasCustomName(context)) {
            return defaultColor;
        }

        String color = getPreferences(context).getString("kscust_color_" + colorKey.name(), defaultCustomColor);
        return color != null ? Color.parseColor(color) : defaultColor;
    }

    /**
     * True only when kscust_name is stored and differs from the default name that getCustomName
     * falls back to; storing that default name counts as no customisation.
     */
    public static boolean hasCustomName(Context context) {
        String customName = getPreferences(context).getString("kscust_name", null);
        if(customName != null && !"karttaselain".equals(customName)) {
            return true;
        }
        return false;
    }

    /**
     * Never null: it gives the stored name, or the same default string that hasCustomName treats
     * as uncustomised.
     */
    public static String getCustomName(Context context) {
        String customName = getPreferences(context).getString("kscust_name", "karttaselain");
        return customName;
    }

    /**
     * The custom forms use the dark theme when the cloud settings ask for it. Without a custom
     * name the light theme is used, whatever is stored.
     */
    public static boolean isDarkTheme(Context context) {

        if(!SettingsStore.hasCustomName(context)) {
            return false;
        }

        return getPreferences(context).getBoolean("kscust_dark_theme", false);
    }

    /**
     * The compact layout hides the custom sections of the annotation form. Like isDarkTheme it
     * needs a custom name.
     */
    public static boolean isCompactLayout(Context context) {

        if(!SettingsStore.hasCustomName(context)) {
            return false;
        }

        return getPreferences(context).getBoolean("kscust_compact_layout", false);
    }

    /**
     * Removes every key starting with kscust_feature_, in one edit, so isFeatureEnabled returns to
     * the values in featureEnabledDefaults. The loop reads a snapshot from getAll and changes only
     * the editor.
     */
    public static void clearCustomFeatureSettings(Context context) {
        Map<String, ?> all = getPreferences(context).getAll();
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            if (entry.getKey().startsWith("kscust_feature_")) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    /**
     * An absent key reads as Integer.MIN_VALUE, so storing that exact value for a new key is
     * skipped and reported as unchanged. The boolean result tells updateCoreSettings whether
     * anything was written.
     */
    private static boolean putIntIfChanged(Context context, String key, int value) {
        SharedPreferences preferences = getPreferences(context);
        int oldValue = preferences.getInt(key, Integer.MIN_VALUE);
        if(oldValue != value) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * An absent key counts as changed. A false value for a key never stored is therefore written,
     * and readers that default to true, such as full_sync_enabled, then return false.
     */
    private static boolean putBooleanIfChanged(Context context, String key, boolean value) {
        SharedPreferences preferences = getPreferences(context);
        boolean oldValue = preferences.getBoolean(key, false);
        if(!preferences.contains(key) || oldValue != value) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so an absent key and a null value count as
     * unchanged. An empty string against an absent key counts as a change and is written.
     */
    private static boolean putStringIfChanged(Context context, String key, String value) {
        SharedPreferences preferences = getPreferences(context);
        String oldValue = preferences.getString(key, null);
        if(!TextUtils.equals(oldValue, value)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * Records whether the subscription was valid before merging, writes each cloud setting only if
     * it differs, and clears the layer list cache. Only when at least one value changed does it
     * update the expiration-notice flag and send the two broadcasts. An empty or null
     * cloudSettings string skips parsing but still clears the cache.
     */
    public static void updateCoreSettings(Context context, String cloudSettings) {

        // Must be read before any key is written, since the loop below may change
        // subscription_status or subscription_expiration_date.
        boolean subscriptionExpirationNotifyPending = isSubscriptionValid(context);

        boolean settingsWereUpdated = false;

        if(!TextUtils.isEmpty(cloudSettings)) {
            try {
                // A JSONException at any entry ends the loop; values already written stay written
                // and still count as changes.
                JSONArray jsonArray = new JSONArray(cloudSettings);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject setting = jsonArray.getJSONObject(i);
                    String key = setting.optString("key");
                    if(key != null) {
                        // A string value wins over an int value, an int value over a bool value
                        if(setting.has("stringValue")) {
                            String value = setting.getString("stringValue");
                            Log.d(logTag, "Updating core string settings " + key + " : " + value);
                            // The |= keeps the flag true once any single write reports a change,
                            // whatever the later entries return.
                            settingsWereUpdated |= putStringIfChanged(context, key, value);
                        }
                        else if(setting.has("intValue")) {
                            int value = setting.getInt("intValue");
                            Log.d(logTag, "Updating core int settings " + key + " : " + value);
                            settingsWereUpdated |= putIntIfChanged(context, key, value);
                        }
                        else if(setting.has("boolValue")) {
                            boolean value = setting.getBoolean("boolValue");
                            Log.d(logTag, "Updating core bool settings " + key + " : " + value);
                            settingsWereUpdated |= putBooleanIfChanged(context, key, value);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Cleared even when nothing changed, so a map_layer_list string delivered in this batch is
        // parsed fresh by the next getMapLayerList.
        mapLayerListCache = null;

        if(settingsWereUpdated) {
            // A subscription that was valid before and is not now gets a pending expiration
            // notice. A valid one clears the notice. One invalid both before and after leaves the
            // flag as it was.
            if (subscriptionExpirationNotifyPending && !isSubscriptionValid(context)) {
                setSubscriptionNotifyPending(context, true);
            } else if (isSubscriptionValid(context)) {
                setSubscriptionNotifyPending(context, false);
            }

            // Both action names are passed to SettingsBroadcaster.sendLocalBroadcast only when at
            // least one stored value changed.
            SettingsBroadcaster.sendLocalBroadcast(context, "LICENSE_CLOUD_SETTINGS");
            SettingsBroadcaster.sendLocalBroadcast(context, "CLOUD_SETTINGS_CHANGED");
        }
    }

    public static String getCouponCode(Context context) {
        // Returns null when no coupon code was stored.
        return getPreferences(context).getString("coupon_code", null);
    }

    public static void setCouponCode(Context context, String couponCode) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("coupon_code", couponCode);
        editor.apply();
    }

    /**
     * Reads false when the key was never stored.
     */
    public static boolean isRatingNotificationEnabled(Context context) {
        return getPreferences(context).getBoolean("rating_notification_enabled", false);
    }

    /**
     * Falls back to a fixed document-tree URI when no folder was saved; Uri.parse rebuilds the
     * stored string form.
     */
    public static Uri getPreviousGpxImportFolder(Context context) {
        return Uri.parse(getPreferences(context).getString("previous_gpx_import_folder", "content://com.android.externalstorage.documents/tree/primary%3ADocuments%2FKarttaselain%2Fbackup"));
    }

    /**
     * The uri must be non-null, because toString is called on it.
     */
    public static void setPreviousGpxImportFolder(Context context, Uri uri) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("previous_gpx_import_folder", uri.toString());
        editor.apply();
    }

    /**
     * Uses the same fallback URI as the import folder, but under its own key.
     */
    public static Uri getPreviousGpxExportFolder(Context context) {
        return Uri.parse(getPreferences(context).getString("previous_gpx_export_folder", "content://com.android.externalstorage.documents/tree/primary%3ADocuments%2FKarttaselain%2Fbackup"));
    }

    public static void setPreviousGpxExportFolder(Context context, Uri uri) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("previous_gpx_export_folder", uri.toString());
        editor.apply();
    }

    public static String getPlannedRouteId(Context context) {
        return getPreferences(context).getString("planned_route_id", defaultPlannedRouteId);
    }

    /**
     * True whenever any planned route id is stored, including an empty string.
     */
    public static boolean hasPlannedRoute(Context context) {
        return(getPlannedRouteId(context) != null);
    }

    public static void setPlannedRouteId(Context context, String plannedRouteId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("planned_route_id", plannedRouteId);
        editor.apply();
    }

    /**
     * -1 means no distance has been stored.
     */
    public static float getRecordedRouteDistanceTraveled(Context context) {
        return getPreferences(context).getFloat("recorded_route_distance_traveled", -1f);
    }

    public static void setRecordedRouteDistanceTraveled(Context context, float distance) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putFloat("recorded_route_distance_traveled", distance);
        editor.apply();
    }

    /**
     * Returns null when no recorded route id is stored.
     */
    public static String getRecordedRouteLocalId(Context context) {
        return getPreferences(context).getString("recorded_route_local_id", defaultRecordedRouteLocalId);
    }

    public static void setRecordedRouteLocalId(Context context, String recordedRouteLocalId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("recorded_route_local_id", recordedRouteLocalId);
        editor.apply();
    }

    /**
     * On unless false has been stored.
     */
    public static boolean isIntercomEnabled(Context context) {
        return getPreferences(context).getBoolean("intercom_enabled", true);
    }

    /**
     * Returns null until setShowOfflineMapPreview stores a value.
     */
    public static String getShowOfflineMapPreview(Context context) {
        return getPreferences(context).getString("show_offline_map_preview", defaultShowOfflineMapPreview);
    }

    public static void setShowOfflineMapPreview(Context context, String showOfflineMapPreview) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("show_offline_map_preview", showOfflineMapPreview);
        editor.apply();
    }

    /**
     * 0 when no difference has been stored.
     */
    public static long getServerTimeDifference(Context context) {
        return getPreferences(context).getLong("server_time_difference", 0);
    }

    public static void setServerTimeDifference(Context context, long serverTimeDifference) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("server_time_difference", serverTimeDifference);
        editor.apply();
    }

    /**
     * Layers of kind terrain, orto or city, and the case with no map type, share the zoom_level
     * key with a default of 2. Any other kind gets its own zoom_level_<kind> key, whose default is
     * the layer's defaultZoom cut to a whole number, or 6. For example, kind k with defaultZoom
     * 7.5 reads zoom_level_k with default 7.
     */
    public static float getZoomLevel(Context context) {
        float zoomLevel = 2f;

        if(getMapType(context) == null || "terrain".equals(getMapType(context).kind) || "orto".equals(getMapType(context).kind) || "city".equals(getMapType(context).kind)) {
            zoomLevel = getPreferences(context).getFloat("zoom_level", zoomLevel);
        }
        else {
            zoomLevel = getPreferences(context).getFloat("zoom_level_" + getMapType(context).kind, getMapType(context).defaultZoom != null ? getMapType(context).defaultZoom.intValue() : 6f);
        }

        return zoomLevel;
    }

    /**
     * Writes to the same key that getZoomLevel would read for the current map kind, so the two
     * stay paired.
     */
    public static void setZoomLevel(Context context, float zoomLevel) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if(getMapType(context) == null || "terrain".equals(getMapType(context).kind) || "orto".equals(getMapType(context).kind) || "city".equals(getMapType(context).kind)) {
            editor.putFloat("zoom_level", zoomLevel);
        }
        else {
            editor.putFloat("zoom_level_" + getMapType(context).kind, zoomLevel);
        }
        editor.apply();
    }

    /**
     * Centres are stored as ints in millionths of a degree. The shared key set falls back to
     * 66167417 and 25029790, which divide by 1E6 to 66.167417 and 25.029790. Other kinds use their
     * own keys, where -1 stands for none stored.
     */
    public static LatLng getMapCenter(Context context) {
        if(getMapType(context) == null || "terrain".equals(getMapType(context).kind) || "orto".equals(getMapType(context).kind) || "city".equals(getMapType(context).kind) ) {
            int mapCenterLatE6 = getPreferences(context).getInt("map_center_lat", 66167417);
            int mapCenterLonE6 = getPreferences(context).getInt("map_center_lon", 25029790);
            return new LatLng(mapCenterLatE6 / 1E6, mapCenterLonE6 / 1E6);

        }
        else {
            int mapCenterLatE6 = getPreferences(context).getInt("map_center_lat_" + getMapType(context).kind, -1);
            int mapCenterLonE6 = getPreferences(context).getInt("map_center_lon_" + getMapType(context).kind, -1);

            // When either per-kind value is missing, the layer's own centre from its MapSource is
            // returned instead.
            if(mapCenterLatE6 == -1 || mapCenterLonE6 == -1) {
                // Return default center of map layer
                return getMapType(context).center;
            }
            else {
                return new LatLng(mapCenterLatE6 / 1E6, mapCenterLonE6 / 1E6);
            }
        }
    }


    /**
     * A null latLng writes nothing. The cast to int truncates toward zero; for example, 60.1234567
     * is stored as 60123456, so precision is one millionth of a degree, and the range fits easily
     * in an int for plus or minus 180.
     */
    public static void setMapCenter(Context context, LatLng latLng) {

        if(latLng != null) {
            if(getMapType(context) == null || "terrain".equals(getMapType(context).kind) || "orto".equals(getMapType(context).kind) || "city".equals(getMapType(context).kind)) {
                SharedPreferences.Editor editor = getPreferences(context).edit();
                int mapCenterLatE6 = (int)(latLng.getLatitude() * 1E6);
                int mapCenterLonE6 = (int)(latLng.getLongitude() * 1E6);
                editor.putInt("map_center_lat", mapCenterLatE6);
                editor.putInt("map_center_lon", mapCenterLonE6);
                editor.apply();
            }
            else {
                SharedPreferences.Editor editor = getPreferences(context).edit();
                int mapCenterLatE6 = (int)(latLng.getLatitude() * 1E6);
                int mapCenterLonE6 = (int)(latLng.getLongitude() * 1E6);
                editor.putInt("map_center_lat_" + getMapType(context).kind, mapCenterLatE6);
                editor.putInt("map_center_lon_" + getMapType(context).kind, mapCenterLonE6);
                editor.apply();
            }
        }
    }

    // The factor is stored as the raw bits of a double
    public static double getForceDpiScalingFactor(Context context) {
        // With no stored value the default bits decode to -1.0.
        long defaultResult = defaultForceDpiScalingFactorBits;
        long encodedResult = getPreferences(context).getLong("force_dpi_scaling_factor", defaultResult);
        double result = Double.longBitsToDouble(encodedResult);
        return result;
    }

    /**
     * Clearing the cached map type first makes the next getMapType parse the stored layer again
     * through MapSource.fromJsonString.
     */
    public static void setDpiScalingEnabled(Context context, boolean value) {
        resetMapType();

        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("dpi_scaling_enabled", value);
        editor.apply();
    }

    /**
     * Off unless true has been stored.
     */
    public static boolean isDpiScalingEnabled(Context context) {
        return getPreferences(context).getBoolean("dpi_scaling_enabled", false);
    }

    public static boolean isCreatingOfflineMap(Context context) {
        return getPreferences(context).getBoolean("creating_offline_map", false);
    }

    /**
     * The Boolean is unboxed by putBoolean; null throws before the write.
     */
    public static void setCreatingOfflineMap(Context context, Boolean isCreatingOfflineMap) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("creating_offline_map", isCreatingOfflineMap);
        editor.apply();
    }

    public static boolean isCreatingAnnotation(Context context) {
        return getPreferences(context).getBoolean("creating_annotation", false);
    }

    public static boolean isCreatingRoute(Context context) {
        return getPreferences(context).getBoolean("creating_route", false);
    }

    /**
     * The Boolean is unboxed by putBoolean; null throws before the write.
     */
    public static void setCreatingAnnotation(Context context, Boolean isCreatingAnnotation) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("creating_annotation", isCreatingAnnotation);
        editor.apply();
    }

    /**
     * The Boolean is unboxed by putBoolean; null throws before the write.
     */
    public static void setCreatingRoute(Context context, Boolean isCreatingRoute) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("creating_route", isCreatingRoute);
        editor.apply();
    }


    public static boolean isMapFeedbackCreating(Context context) {
        return getPreferences(context).getBoolean("map_feedback_is_creating", false);
    }

    public static void setMapFeedbackIsCreating(Context context, boolean isRecording) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("map_feedback_is_creating", isRecording);
        editor.apply();
    }



    /**
     * Every condition must hold: the Annotations feature is on, no annotation, route, map feedback
     * or offline map is being created, and there is either no selection or a LongPress selection.
     * For example, with a selected marker of another type, the result is false even if everything
     * else is idle.
     */
    public static boolean canCreateAnnotation(Context context) {
        MapSelection selection = getSelectedMarker(context);
        return isFeatureEnabled(context, FeatureKey.Annotations)
                && !isCreatingAnnotation(context)
                && !isCreatingRoute(context)
                && (selection == null || selection.type == MapSelection.SelectionType.LongPress)
                && !isMapFeedbackCreating(context)
                && !isCreatingOfflineMap(context);
    }

    public static boolean isCreatingOfflineMapGuideShown(Context context) {
        return getPreferences(context).getBoolean("creating_offline_map_guide_shown", false);
    }

    public static void setCreatingOfflineMapGuideShown(Context context, Boolean creatingOfflineMapGuideShown) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("creating_offline_map_guide_shown", creatingOfflineMapGuideShown);
        editor.apply();
    }

    public static long getLastNauticalMapsDisclaimerTime(Context context) {
        return getPreferences(context).getLong("last_nautical_maps_disclaimer_time", -1);
    }

    public static void setLastNauticalMapsDisclaimerTime(Context context, long time) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("last_nautical_maps_disclaimer_time", time);
        editor.apply();
    }

    /**
     * Stores the constant name, because toString is not overridden in these enums, which is what
     * valueOf in the getter expects.
     */
    public static void setHeadingLineMode(Context context, HeadingLineMode headingLineMode) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("heading_line_mode", headingLineMode.toString());
        editor.apply();
    }

    /**
     * An unknown stored name throws IllegalArgumentException; with nothing stored the default name
     * gives Hidden.
     */
    public static HeadingLineMode getHeadingLineMode(Context context) {
        return HeadingLineMode.valueOf(getPreferences(context).getString("heading_line_mode", defaultHeadingLineMode));
    }

    public static void setSpeedViewSize(Context context, SpeedViewSize speedViewSize) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("speed_view_size", speedViewSize.toString());
        editor.apply();
    }

    /**
     * With nothing stored the default name gives Default.
     */
    public static SpeedViewSize getSpeedViewSize(Context context) {
        return SpeedViewSize.valueOf(getPreferences(context).getString("speed_view_size", defaultSpeedViewSize));
    }

    public static void setSpeedViewUnit(Context context, SpeedViewUnit speedViewUnit) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("speed_view_unit", speedViewUnit.toString());
        editor.apply();
    }

    /**
     * With nothing stored the default name gives Kmh.
     */
    public static SpeedViewUnit getSpeedViewUnit(Context context) {
        return SpeedViewUnit.valueOf(getPreferences(context).getString("speed_view_unit", defaultSpeedViewUnit));
    }

    /**
     * Reads false when the key was never stored.
     */
    public static boolean isLightenMapEnabled(Context context) {
        return getPreferences(context).getBoolean("lighten_map_enabled", false);
    }

    public static boolean isMapAutoRotationEnabled(Context context) {
        return getPreferences(context).getBoolean("map_auto_rotation_enabled", false);
    }

    public static void setMapAutoRotationEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("map_auto_rotation_enabled", enabled);
        editor.apply();
    }

    public static void setMapManualRotationEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("map_manual_rotation_enabled", enabled);
        editor.apply();
    }

    public static void setSearchHistoryEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("search_history_enabled", enabled);
        editor.apply();
    }

    /**
     * On unless false has been stored.
     */
    public static boolean isSearchHistoryEnabled(Context context) {
        return getPreferences(context).getBoolean("search_history_enabled", true);
    }

    public static void setOfflineMapInExternalMemory(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("offline_map_in_external_memory", enabled);
        editor.apply();
    }

    /**
     * Defaults to true when never set.
     */
    public static boolean isOfflineMapInExternalMemory(Context context) {
        return getPreferences(context).getBoolean("offline_map_in_external_memory", true);
    }


    public static boolean isVolumeButtonsZoomEnabled(Context context) {
        return getPreferences(context).getBoolean("volume_buttons_zoom_enabled", false);
    }

    /**
     * The *_enabled flags keep what the user chose, and the *_subscribed flags further down keep a
     * separate state for each topic; each pair is read and written independently.
     */
    public static boolean isPushCurrentTopicsEnabled(Context context) {
        return getPreferences(context).getBoolean("push_current_topics_enabled", false);
    }

    public static boolean isPushBenefitsAndOffersEnabled(Context context) {
        return getPreferences(context).getBoolean("push_benefits_and_offers_enabled", false);
    }

    public static boolean isPushBenefitsAndOffersSubscribed(Context context) {
        return getPreferences(context).getBoolean("push_benefits_and_offers_subscribed", false);
    }

    public static boolean isPushCurrentTopicsSubscribed(Context context) {
        return getPreferences(context).getBoolean("push_current_topics_subscribed", false);
    }

    public static boolean isPushSubscriptionRemindersEnabled(Context context) {
        return getPreferences(context).getBoolean("push_subscription_reminders_enabled", false);
    }

    public static boolean isPushNotificationsRequested(Context context) {
        return getPreferences(context).getBoolean("push_notifications_requested", false);
    }

    public static void setPushCurrentTopicsEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("push_current_topics_enabled", enabled);
        editor.apply();
    }

    public static void setPushBenefitsAndOffersEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("push_benefits_and_offers_enabled", enabled);
        editor.apply();
    }


    public static void setPushSubscriptionRemindersEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("push_subscription_reminders_enabled", enabled);
        editor.apply();
    }

    public static void setPushNotificationsRequested(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("push_notifications_requested", enabled);
        editor.apply();
    }

    /**
     * Empty string when no free-use token is stored.
     */
    public static String getFreeUseToken(Context context) {
        return getPreferences(context).getString("free_use_token", "");
    }

    public static void setPushCurrentTopicsSubscribed(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("push_current_topics_subscribed", enabled);
        editor.apply();
    }

    public static void setPushBenefitsAndOffersSubscribed(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("push_benefits_and_offers_subscribed", enabled);
        editor.apply();
    }

    /**
     * Returns null when no override is stored.
     */
    public static String getMapCacheKeyOverride(Context context) {
        return getPreferences(context).getString("map_cache_key_override", defaultMapCacheKey);
    }

    /**
     * Removes the stored list and clears the cache, so getMapLayerList returns null until a new
     * list is stored.
     */
    public static void clearMapLayerList(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove("map_layer_list");
        editor.apply();
        mapLayerListCache = null;
    }

    /**
     * Time in milliseconds since the epoch; the getter returns 0 when none is stored.
     */
    public static void setSyncDbModificationTime(Context context, long msSinceEpoch) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("sync_db_modification_time", msSinceEpoch);
        editor.apply();
    }

    public static long getSyncDbModificationTime(Context context) {
        return getPreferences(context).getLong("sync_db_modification_time", 0);
    }


    /**
     * Expects getMapLayerList to return a list. Each projection needs name, proj4_string and a
     * projection_extent with four numbers. A JSONException ends the loop but keeps the projections
     * already built.
     */
    public static ArrayList getProjections(Context context) {
        JSONObject mapLayerList = getMapLayerList(context);
        ArrayList projections = new ArrayList();
        try {
            if(mapLayerList.has("projections")) {
                JSONArray projArray = mapLayerList.getJSONArray("projections");

                for (int i = 0; i < projArray.length(); i++) {
                    JSONObject projection = projArray.getJSONObject(i);
                    JSONObject extent = projection.getJSONObject("projection_extent");
                    // Arguments go in min lon, min lat, max lon, max lat order, matching the
                    // constructor parameters.
                    ProjectionExtent projectionExtent = new ProjectionExtent(extent.getDouble("min_lon"), extent.getDouble("min_lat"),
                            extent.getDouble("max_lon"), extent.getDouble("max_lat"));
                    ProjectionInfo projectionInfo = new ProjectionInfo(projection.getString("name"), projection.getString("proj4_string"), projectionExtent);
                    projectionInfo.extent = projectionExtent;
                    projections.add(projectionInfo);
                }
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        return projections;
    }

    /**
     * Parses the stored string once and serves the cache afterwards. A parse failure leaves the
     * cache null, so the next call tries again; nothing stored gives null.
     */
    public static JSONObject getMapLayerList(Context context) {
        if(mapLayerListCache != null) {
            return mapLayerListCache;
        }

        String cachedLayerList = getPreferences(context).getString("map_layer_list", null);
        if(cachedLayerList != null) {
            try {
                mapLayerListCache = new JSONObject(cachedLayerList);
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }

        return mapLayerListCache;
    }

    public static String getMqttClientCertificateId(Context context) {
        return getPreferences(context).getString("mqtt_client_certificate_id", defaultMqttClientCertificateId);
    }

    public static String getMqttClientCertificatePem(Context context) {
        return getPreferences(context).getString("mqtt_client_certificate_pem", defaultMqttClientCertificatePem);
    }

    /**
     * The private key is read from the mqtt_client_certificate_private_key preference and is null
     * when absent.
     */
    public static String getMqttClientPrivateKey(Context context) {
        return getPreferences(context).getString("mqtt_client_certificate_private_key", defaultMqttClientPrivateKey);
    }

    /**
     * True when a map layer list can be read and a certificate id is stored; the PEM and the
     * private key are not checked.
     */
    public static boolean hasMqttClientCredentials(Context context) {
        if(getMapLayerList(context) != null && getMqttClientCertificateId(context) != null) {
            return true;
        }
        return false;
    }

    public static void setFirebaseRegistrationToken(Context context, String firebaseRegistrationToken) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("firebase_registration_token", firebaseRegistrationToken);
        editor.apply();
    }

    public static String getFirebaseRegistrationToken(Context context) {
        // Returns null until setFirebaseRegistrationToken stores a value.
        return getPreferences(context).getString("firebase_registration_token", defaultFirebaseRegistrationToken);
    }

    public static void setDefaultShareGroupId(Context context, String shareGroupId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("default_share_group_id", shareGroupId);
        editor.apply();
    }

    /**
     * Returns null until setDefaultShareGroupId stores a value.
     */
    public static String getDefaultShareGroupId(Context context) {
        return getPreferences(context).getString("default_share_group_id", defaultShareGroupId);
    }

    /**
     * Stores an absolute deadline; for example, a current time of 1000 and an expiration of 500
     * store 1500 under timer_<name>.
     */
    public static void startTimer(Context context, String timerName, long expirationMillis) {
        String key = "timer_" + timerName;
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong(key, System.currentTimeMillis() + expirationMillis);
        editor.apply();
    }

    /**
     * True whenever a positive deadline is stored, even after it has passed; isTimerExpired tells
     * the two apart.
     */
    public static boolean isTimerRunning(Context context, String timerName) {
        String key = "timer_" + timerName;
        long time = getPreferences(context).getLong(key, 0);
        return time > 0;
    }

    /**
     * False when no deadline is stored; otherwise true once the current time is strictly past the
     * stored deadline.
     */
    public static boolean isTimerExpired(Context context, String timerName) {
        String key = "timer_" + timerName;
        long time = getPreferences(context).getLong(key, 0);
        if(time == 0) {
            // Not set -> not expired
            return false;
        }
        return System.currentTimeMillis() > time;
    }

    /**
     * Reads a separate preferences file. A status of -1 means dismissed, and an absent status
     * reads as 0, so an unseen showcase counts as not dismissed.
     */
    public static boolean isShowcaseDismissed(Context context, String showcaseId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("material_showcaseview_prefs", 0);

        return sharedPreferences.getInt("status_" + showcaseId, 0) == -1;
    }

    /**
     * Looks up the per-feature default, then reads kscust_feature_ plus the snake-case constant
     * name. For example, Snooze falls back to false until a true value is stored, possibly as a
     * boolValue through updateCoreSettings.
     */
    public static boolean isFeatureEnabled(Context context, FeatureKey featureKey) {
        boolean enabledByDefault = true;
        if(featureEnabledDefaults.containsKey(featureKey)) {
            enabledByDefault = (Boolean) featureEnabledDefaults.get(featureKey);
        }

        String key = StringUtils.toSnakeCase(featureKey.name());

        boolean isEnabled = getPreferences(context).getBoolean("kscust_feature_" + key, enabledByDefault);

        return isEnabled;
    }

    /**
     * Bounding box of one projection, filled from the min_lon, min_lat, max_lon and max_lat fields
     * of projection_extent; the doubles are boxed into Double fields.
     */
    static public class ProjectionExtent {
        public  Double minLon;
        public Double minLat;
        public Double maxLon;
        public Double maxLat;

        public ProjectionExtent(double minLon, double minLat, double maxLon, double maxLat) {
            this.minLon = minLon;
            this.minLat = minLat;
            this.maxLon = maxLon;
            this.maxLat = maxLat;
        }
    }

    /**
     * One projection from the layer list: its name, its proj4 definition string and its extent, as
     * built by getProjections.
     */
    static public class ProjectionInfo {
        public  String name;
        public String proj4String;
        public ProjectionExtent extent;

        public ProjectionInfo(String crs, String proj4String, ProjectionExtent projectionExtent) {
            this.name = crs;
            this.proj4String = proj4String;
            this.extent = projectionExtent;
        }
    }
}
