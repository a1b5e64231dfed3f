package com.melletor.karttaselain.legacy;

import android.content.Context;
import android.content.SharedPreferences;

import app.ui.dialog.AppFolders;

import com.melletor.karttaselain.migration.status.MigrationStatus;

/**
 * State of an install that still holds data of the app's legacy version, kept in the
 * "LegacyPrefs" preferences file, plus the time of the main screen's last resume.
 */
public abstract class LegacyPrefs {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("LegacyPrefs", 0);
    }

    /**
     * True when the legacy version's places database or its preferences file is on the device,
     * until the what's-new pages, which follow the migration, have been passed.
     */
    public static boolean isLegacyInstall(Context context) {
        return (AppFolders.getUserDataFile(context).exists() || AppFolders.getPrefsFile(context).exists())
                && MigrationStatus.isWhatsNewPending(context);
    }

    /**
     * Pending until the provisioning of the legacy install has been dealt with once.
     */
    public static boolean isProvisioningPending(Context context) {
        return getPreferences(context).getBoolean("provisioning_pending", true);
    }

    public static void setProvisioningPending(Context context, boolean pending) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("provisioning_pending", pending);
        editor.apply();
    }

    /**
     * Milliseconds since the epoch, or -1 when no time is recorded.
     */
    public static long getLastResumeTime(Context context) {
        return getPreferences(context).getLong("last_resume_time", -1);
    }

    public static void setLastResumeTime(Context context, long time) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("last_resume_time", time);
        editor.apply();
    }
}
