// Stand-in for Intercom's client (io.intercom.android:intercom-sdk-base): the served SDK needs
// dozens of other libraries (Compose, Coil, Retrofit, its own nexus client) and resources of
// appcompat 1.4 and material 1.6, which Debian's aapt cannot link, and its messenger talks only
// to Intercom's servers. Here the messenger is never reached: no conversations, none unread.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Intercom {

    public enum Visibility {
        VISIBLE, GONE
    }

    private static final String TAG = "Intercom";

    private static Intercom client;

    private final List<UnreadConversationCountListener> listeners = new ArrayList<>();
    private Visibility launcherVisibility = Visibility.GONE;

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom();
    }

    public static synchronized Intercom client() {
        return client;
    }

    public void setLauncherVisibility(Visibility visibility) {
        launcherVisibility = visibility;
    }

    public int getUnreadConversationCount() {
        return 0;
    }

    public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.add(listener);
    }

    public void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.remove(listener);
    }

    public void displayMessenger() {
        Log.i(TAG, "No messenger here: Intercom's servers are not reached.");
    }

    public void displayHelpCenter() {
        Log.i(TAG, "No help center here: Intercom's servers are not reached.");
    }

    public void present() {
        displayMessenger();
    }

    public void handlePushMessage() {
    }

    public void logout() {
        listeners.clear();
    }
}
