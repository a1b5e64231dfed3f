package startup;

import android.app.Activity;
import android.content.Intent;

import app.core.SettingsStore;

import com.melletor.karttaselain.ui.license.LicenseActivity;

/**
 * Work for the main screen once the terms are accepted and no start-up dialog is open: a
 * subscription that has run out since the last start is shown on the licence screen, once.
 */
public abstract class StartupTasks {

    public static void run(Activity activity) {
        if (SettingsStore.isSubscriptionExpirationNotifyPending(activity)) {
            SettingsStore.setSubscriptionNotifyPending(activity, false);
            activity.startActivity(new Intent(activity, LicenseActivity.class));
        }
    }
}
