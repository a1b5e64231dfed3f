// Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks: the served firebase-dynamic-links
// resolves links through Google Play services and Google's servers, and the service is shut down.
// Here only the long link form is read offline: an intent whose data carries the deep link in its
// "link" query parameter gives that link; any other intent gives no dynamic link (null).
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent.getData();
        String link = data == null || data.isOpaque() ? null : data.getQueryParameter("link");
        return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(Uri.parse(link)));
    }
}
