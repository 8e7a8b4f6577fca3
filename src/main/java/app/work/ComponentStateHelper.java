/*
 * Turns one app component on or off through PackageManager, by class name, and logs the outcome.
 * Any exception is caught and only logged at debug level, so the caller gets no signal when the
 * change does not apply.
 */
package app.work;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.work.Logger;

/**
 * A simple utility class for enabling and disabling components ({@link android.app.Activity},
 * {@link android.content.ContentProvider}, {@link android.app.Service},
 * {@link android.content.BroadcastReceiver}).
 */
public class ComponentStateHelper {
    private static final String TAG = Logger.tagWithPrefix("PackageManagerHelper");

    public static void setComponentEnabled(Context context,
                                           Class<?> componentClass,
                                           boolean enabled) {
        try {
            // DONT_KILL_APP keeps the app's process running while the state changes; the new
            // setting overrides the enabled value declared in the manifest.
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context, componentClass.getName()),
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            Logger.get().debug(
                    TAG,
                    componentClass.getName() + " " + (enabled ? "enabled" : "disabled"));
        } catch (Exception e) {
            Logger.get().debug(
                    TAG,
                    componentClass.getName() + "could not be " + (enabled ? "enabled" : "disabled"),
                    e);
        }
    }
}
