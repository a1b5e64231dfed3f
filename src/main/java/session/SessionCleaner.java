package session;

import android.content.Context;

import io.intercom.android.sdk.Intercom;

/**
 * Ends the sessions that belong to the logged-in user outside the app's own settings. Logout calls
 * it before clearing the account settings, for confirmed and unconfirmed accounts alike, so it
 * leaves the local places and routes alone; a confirmed account's database is reset separately.
 */
public abstract class SessionCleaner {

    /**
     * Logs the user out of Intercom, whose identity follows the account's user hash, so the next
     * user does not see this user's conversations.
     */
    public static void clear(Context context) {
        Intercom.client().logout();
    }
}
