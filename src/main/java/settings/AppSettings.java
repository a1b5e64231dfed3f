package settings;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.SettingsStore;

/**
 * Device-side state kept beside SettingsStore's values in the same "KsCore" preferences: the FCM
 * topics still to be unsubscribed and the map feedback prompt flag.
 */
public abstract class AppSettings {

    private static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = SettingsStore.getPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    // The user topic last subscribed; null removes the key.
    public static String getPendingUserTopic(Context context) {
        return SettingsStore.getPreferences(context).getString("pending_user_topic", null);
    }

    public static void setPendingUserTopic(Context context, String topic) {
        putString(context, "pending_user_topic", topic);
    }

    // The global topic suffix last subscribed; null removes the key.
    public static String getPendingGlobalTopic(Context context) {
        return SettingsStore.getPreferences(context).getString("pending_global_topic", null);
    }

    public static void setPendingGlobalTopic(Context context, String topic) {
        putString(context, "pending_global_topic", topic);
    }

    public static void setMapFeedbackPrompt(Context context, boolean enabled) {
        SharedPreferences.Editor editor = SettingsStore.getPreferences(context).edit();
        editor.putBoolean("map_feedback_prompt", enabled);
        editor.apply();
    }
}
