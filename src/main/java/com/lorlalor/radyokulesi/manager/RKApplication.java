/*
 * Application subclass that, on creation, keeps the application context in a static field for
 * getAppContext and applies the saved night mode before any activity starts; the other overrides
 * only log and call the superclass.
 */
package com.lorlalor.radyokulesi.manager;

import android.content.Context;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.CategoryDefaults;

import androidx.multidex.MultiDexApplication;

/**
 * Custom Application class that is initialized on app start.
 */

public class RKApplication extends MultiDexApplication {
    /**
     * Set in onCreate, so getAppContext returns null before then.
     */
    private static Context appContext;
    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.logDebug("[RKApplication] Application onCreate...");
        AppUtils.logDebug("[RKApplication] This is app brand: " + CategoryDefaults.defaultBrand + " (" + this.getPackageName() + "), from dist channel: playstore");
        appContext = getApplicationContext();
        // Only a stored 1 counts as enabled, so a missing value (-1) or 0 gives false.
        boolean nightModeSetting = LocalDataManager.isNightModeSet(getApplicationContext());
        AppUtils.logDebug("[RKApplication] NMS: Night mode setting at launch: " + nightModeSetting);
        // Passing true for launch skips saving the preference and the analytics event, and only
        // sets the default night mode.
        LocalDataManager.applyNightMode(this, nightModeSetting, true);
    }
public static Context getAppContext(){
        return appContext;
}

    @Override
    public void onLowMemory() {
        AppUtils.logWarn("[RKApplication] Application got low memory warning!");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        AppUtils.logWarn("[RKApplication] Application onTerminate");
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        AppUtils.logWarn("[RKApplication] App got trim memory! Level " + level);
        super.onTrimMemory(level);
    }
}
