package permission;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.SettingsStore;

/**
 * Remembers that the user denied notifications when the welcome screen asked for them. Until then
 * the menu's contact item opens that screen instead of the messenger; afterwards it goes straight
 * to the messenger.
 */
public abstract class NotificationPermissionStore {

    private static final String deniedKey = "notification_permission_denied";

    public static void setDenied(Context context, boolean denied) {
        SharedPreferences.Editor editor = SettingsStore.getPreferences(context).edit();
        editor.putBoolean(deniedKey, denied);
        editor.apply();
    }

    /**
     * True once the prompt was shown and denied.
     */
    public static boolean wasShown(Context context) {
        return SettingsStore.getPreferences(context).getBoolean(deniedKey, false);
    }
}
