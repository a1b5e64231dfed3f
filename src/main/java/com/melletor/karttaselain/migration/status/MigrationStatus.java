package com.melletor.karttaselain.migration.status;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Progress of moving legacy places and routes into the app, kept in the "MigrationStatus"
 * preferences file. The status is one of "export_ongoing", "export_completed", "import_onging",
 * "import_completed", "failed", "completed" and "restored", or null before anything started.
 */
public class MigrationStatus {

    private final SharedPreferences preferences;

    private MigrationStatus(Context context) {
        preferences = getPreferences(context);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("MigrationStatus", 0);
    }

    /**
     * The entry counts of the last migration, read from the same file.
     */
    public static MigrationStatus getInstance(Context context) {
        return new MigrationStatus(context);
    }

    // Places and routes that the migration moved; 0 before any has been recorded.
    public int getMigratedCount() {
        return preferences.getInt("migrated_count", 0);
    }

    // Places and routes that the migration could not move; 0 before any has been recorded.
    public int getErrorCount() {
        return preferences.getInt("error_count", 0);
    }

    public static String getStatus(Context context) {
        return getPreferences(context).getString("migration_status", null);
    }

    /**
     * A null status removes the stored one.
     */
    public static void setStatus(Context context, String status) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("migration_status", status);
        editor.apply();
    }

    /**
     * Pending until WhatsNewActivity has opened the main screen once.
     */
    public static boolean isWhatsNewPending(Context context) {
        return getPreferences(context).getBoolean("whats_new_pending", true);
    }

    public static void setWhatsNewPending(Context context, boolean pending) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("whats_new_pending", pending);
        editor.apply();
    }
}
