// A stand-in for the Chartboost SDK, not the SDK: records consent, loads nothing.
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.privacy.model.DataUseConsent;

import java.util.HashMap;
import java.util.Map;

public class Chartboost {

    private static final Map<String, DataUseConsent> consents = new HashMap<>();

    public static synchronized void addDataUseConsent(Context context, DataUseConsent dataUseConsent) {
        consents.put(dataUseConsent.getPrivacyStandard(), dataUseConsent);
    }
}
