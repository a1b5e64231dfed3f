package config;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import app.broadcast.LocalBroadcast;
import app.core.SettingsStore;

/**
 * Applies changed cloud settings to the running app: a customization name that differs from the
 * one applied last is broadcast as "CUSTOMIZATION_NAME", on which the main screen restarts in the
 * new customization's colours and icons.
 */
public abstract class CloudSettingsApplier {

    public static void apply(Application application) {
        SharedPreferences preferences = application.getSharedPreferences("CloudSettingsApplier", 0);
        String name = SettingsStore.getCustomName(application);
        // The app's own name is the customization applied before any was received.
        if (!name.equals(preferences.getString("applied_customization_name", "karttaselain"))) {
            preferences.edit().putString("applied_customization_name", name).apply();
            LocalBroadcast.getInstance(application).sendBroadcast(new Intent("CUSTOMIZATION_NAME"));
        }
    }
}
