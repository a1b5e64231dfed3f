// Stand-in for Intercom's IntercomPushClient (see ../Intercom.java for why): Intercom's pushes
// carry "receiver": "intercom_sdk"; none come here, and the token goes nowhere.
package io.intercom.android.sdk.push;

import android.app.Application;

import java.util.Map;

public class IntercomPushClient {

    public boolean isIntercomPush(Map<String, String> message) {
        return "intercom_sdk".equals(message.get("receiver"));
    }

    public void handlePush(Application application, Map<String, String> message) {
    }

    public void sendTokenToIntercom(Application application, String token) {
    }
}
