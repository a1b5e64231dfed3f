// Stand-in for Firebase Performance's FirebasePerfUrlConnection: the served firebase-perf needs
// Firebase Remote Config, Sessions, Dagger and Data Transport and a FirebaseApp set up from
// google-services config, and reports only to Firebase's servers. Here the connection is handed
// back unmeasured.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
