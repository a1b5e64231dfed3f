// Stand-in for firebase-jobdispatcher's GooglePlayDriver (the library is not served): it holds the
// context that FirebaseJobDispatcher starts the job's service in.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {

    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }
}
