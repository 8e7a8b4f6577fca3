// A stand-in for the IronSource SDK, not the SDK: records consent and lifecycle, loads nothing.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {

    private static Boolean consent;
    private static boolean resumed;

    public static synchronized void setConsent(boolean consent) {
        IronSource.consent = consent;
    }

    public static synchronized void onResume(Activity activity) {
        resumed = true;
    }

    public static synchronized void onPause(Activity activity) {
        resumed = false;
    }
}
