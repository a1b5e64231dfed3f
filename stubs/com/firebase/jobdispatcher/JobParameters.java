// Stand-in for firebase-jobdispatcher's JobParameters (the library is not served): only the
// members the app calls.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {

    Bundle getExtras();
}
