// Stand-in for Fabric (io.fabric.sdk.android), the start-up of Crashlytics' services, which can't
// be had here and is not served by Maven Central: accepts the kits and only logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/** Fabric.with(context, kits...) is accepted; no kit is started. */
public class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
        Log.d("Fabric", "with " + kits.length + " kit(s), nothing started (stand-in)");
    }
}
