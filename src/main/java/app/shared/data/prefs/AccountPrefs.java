package app.shared.data.prefs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import app.core.SettingsStore;
import app.ui.dialog.StringUtils;

/**
 * The account's white-label values that the cloud settings write into the "KsCore" preferences
 * (SettingsStore.updateCoreSettings). Like the kscust_ getters of SettingsStore, each one needs a
 * custom name and otherwise gives its default.
 */
public abstract class AccountPrefs {

    public enum LogoType {
        DrawerLogo
    }

    // The name shown in place of the subscription status. null when none is set.
    public static String getDisplayName(Context context) {
        if (!SettingsStore.hasCustomName(context)) {
            return null;
        }
        return SettingsStore.getPreferences(context).getString("kscust_display_name", null);
    }

    /**
     * Stored as Base64 image data under "kscust_logo_" + the type in snake case, for example
     * "kscust_logo_drawer_logo". Returns null when nothing is stored or the data is not an image.
     */
    public static Bitmap getLogo(Context context, LogoType type) {
        if (!SettingsStore.hasCustomName(context)) {
            return null;
        }
        String logo = SettingsStore.getPreferences(context).getString("kscust_logo_" + StringUtils.toSnakeCase(type.name()), null);
        if (logo == null) {
            return null;
        }
        byte[] bytes = Base64.decode(logo, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
