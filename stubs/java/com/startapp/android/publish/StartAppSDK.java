// Stand-in for the StartApp SDK entry point: only records that it was initialised.
package com.startapp.android.publish;

import android.app.Activity;

public class StartAppSDK {
    /** True once init has been called; the ad stand-ins fail to load until then. */
    public static boolean initialized;

    public static void init(Activity activity, String developerId, String appId, boolean returnAds) {
        initialized = true;
    }
}
