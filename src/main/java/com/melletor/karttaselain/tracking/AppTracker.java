package com.melletor.karttaselain.tracking;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Usage events of the app's own screens, logged to Firebase Analytics.
 */
public abstract class AppTracker {

    // Logged each time the support messenger is opened.
    public static void trackSupportOpen(Application application) {
        FirebaseAnalytics.getInstance(application).logEvent("support_open", null);
    }
}
