// Stand-in for Appnext tracking (com.appnext.tracking), an install-tracking service that can't be
// had here and is not served by Maven Central: accepts the call and only logs it.
package com.appnext.tracking;

import android.content.Context;
import android.util.Log;

/** AppnextTrack.track(context) is accepted; nothing is sent. */
public class AppnextTrack {

    private AppnextTrack() {
    }

    public static void track(Context context) {
        Log.d("AppnextTrack", "track (stand-in, nothing sent)");
    }
}
