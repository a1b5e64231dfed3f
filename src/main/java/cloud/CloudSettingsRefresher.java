package cloud;

import android.content.Context;
import android.content.Intent;

import app.broadcast.LocalBroadcast;
import app.core.SettingsStore;

/**
 * Follows the subscription's validity, which the cloud settings set and the clock ends, and
 * broadcasts "subscription_validity_changed" when it turns, so that the map is rebuilt with the
 * right maps and tile token.
 */
public abstract class CloudSettingsRefresher {

    /** Validity seen at the last refresh in this process, null before the first. */
    private static Boolean lastValid = null;

    public static synchronized void refresh(Context context) {
        boolean valid = SettingsStore.isSubscriptionValid(context);
        if (lastValid != null && lastValid != valid) {
            LocalBroadcast.getInstance(context).sendBroadcast(new Intent("subscription_validity_changed"));
        }
        lastValid = valid;
    }
}
