// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (see FirebaseMessaging for
// why): the service that messages and new tokens are handed to. No messages come here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
