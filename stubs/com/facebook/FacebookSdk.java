// Stand-in for the Facebook SDK, a sign-in and share service that is not rebuilt.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void sdkInitialize(Context context) {
        initialized = true;
    }
}
