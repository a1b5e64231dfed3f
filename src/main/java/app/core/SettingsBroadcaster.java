/*
 * Turns changes to selected SettingsStore preference keys into app-local broadcasts. register
 * installs a single listener on the shared preferences. Each change is looked up in a fixed table
 * from preference key to action name, and only keys in the table produce a broadcast. The three
 * push notification keys share one action, so a listener cannot tell which of them changed.
 */
package app.core;

import app.broadcast.LocalBroadcast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class SettingsBroadcaster implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Sends an Intent that carries only the action name, with no extras, so receivers must read
     * the new value from the settings themselves.
     */
    static void sendLocalBroadcast(Context context, String intent) {
        LocalBroadcast.getInstance(context).sendBroadcast(new Intent(intent));
    }

    /**
     * The static field keeps the listener strongly reachable, which matters because
     * SharedPreferences holds registered listeners only weakly.
     */
    private static SettingsBroadcaster instance = null;

    /**
     * Later calls do nothing once an instance exists, so the listener is never registered twice.
     */
    public static void register(Context context) {
        if (instance == null) {
            instance = new SettingsBroadcaster(context);
            SharedPreferences sharedPreferences = SettingsStore.getPreferences(context);
            sharedPreferences.registerOnSharedPreferenceChangeListener(instance);
        }
    }

    /**
     * Preference keys map to broadcast action names, and several keys can map to the same action.
     */
    private static Map actionsByKey = new HashMap();

    static {
        actionsByKey.put("coupon_code", "coupon_code_changed");
        actionsByKey.put("recorded_route_local_id", "recorded_route_changed");
        actionsByKey.put("planned_route_id", "PLANNED_ROUTE_ID");
        actionsByKey.put("creating_annotation", "CREATING_ANNOTATION");
        actionsByKey.put("creating_route", "CREATING_ROUTE");
        actionsByKey.put("shown_annotation_ids", "BROADCAST_KSCORE_SETTING_UPDATED_SHOWN_ANNOTATION_IDS");
        actionsByKey.put("shown_keyword_names", "show_keyword_names");
        actionsByKey.put("selected_marker_id", "SELECTED_MARKER_ID");
        actionsByKey.put("navigated_marker_id", "NAVIGATED_MARKER_ID");
        actionsByKey.put("shown_tracker_ids", "SHOWN_TRACKER_IDS");
        actionsByKey.put("shown_feature_categories", "SHOWN_FEATURE_CATEGORIES");
        actionsByKey.put("dpi_scaling_enabled", "DPI_SCALING_ENABLED");
        actionsByKey.put("track_location_enabled", "BROADCAST_KSCORE_SETTING_UPDATED_TRACK_LOCATION");
        actionsByKey.put("map_auto_rotation_enabled", "MAP_AUTO_ROTATION_ENABLED");
        actionsByKey.put("creating_offline_map", "CREATING_OFFLINE_MAP");
        actionsByKey.put("ic_user_hash", "INTERCOM_USER_HASH");
        actionsByKey.put("email_confirmed", "EMAIL_CONFIRMED");
        actionsByKey.put("entered_subscription_token", "ENTERED_SUBSCRIPTION_TOKEN");
        actionsByKey.put("active_subscription_token", "ACTIVE_SUBSCRIPTION_TOKEN");
        actionsByKey.put("map_center_mode", "BROADCAST_KSCORE_SETTING_UPDATED_MAP_CENTER_MODE");
        actionsByKey.put("speed_view_size", "BROADCAST_KSCORE_SETTING_UPDATED_SPEED_VIEW_SIZE");
        actionsByKey.put("speed_view_unit", "BROADCAST_KSCORE_SETTING_UPDATED_SPEED_VIEW_UNIT");
        actionsByKey.put("heading_line_mode", "BROADCAST_KSCORE_SETTING_UPDATED_HEADING_LINE_MODE");

        String brPushSettings = "BROADCAST_KSCORE_SETTING_UPDATED_PUSH_NOTIFICATIONS_ENABLED";
        actionsByKey.put("push_current_topics_enabled", brPushSettings);
        actionsByKey.put("push_benefits_and_offers_enabled", brPushSettings);
        actionsByKey.put("push_subscription_reminders_enabled", brPushSettings);
    }

    private Context context;

    private SettingsBroadcaster(Context context) {
        // Keeps the application context so the long-lived static instance does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // A key missing from the table, or a null key, yields null and sends nothing.
        String action = (String)actionsByKey.get(s);
        if (action != null) {
            sendLocalBroadcast(context, action);
        }
    }

}
