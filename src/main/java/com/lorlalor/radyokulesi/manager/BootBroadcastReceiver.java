package com.lorlalor.radyokulesi.manager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lorlalor.radyokulesi.AppUtils;

import java.util.Objects;

/**
 * The purpose of this class is to receive the boot completed broadcast to restore scheduled alarms.
 * When we receive this boot completed broadcast, we have to reinitiate the alarm scheduling (which
 * is lost when the phone turns off) through {@link SessionManager#rescheduleAlarm}.
 *
 * This receiver can be enabled or disabled at runtime through {@link #setReceiverEnabled}.
 */
public class BootBroadcastReceiver extends BroadcastReceiver {
  /**
   * Returns whether this receiver is enabled in the package manager.
   */
  public static boolean isReceiverEnabled(Context context) {
    ComponentName componentName = new ComponentName(context, BootBroadcastReceiver.class);
    int enabledSetting = context.getPackageManager().getComponentEnabledSetting(componentName);
    switch (enabledSetting) {
      case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
        AppUtils.logDebug("BootBroadcastReceiver was asked for its current state: ENABLED.");
        return true;
      case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
      // DEFAULT counts as disabled, so this returns false until setReceiverEnabled has run,
      // whatever the manifest declares.
      case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
      case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
      case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
        AppUtils.logDebug("BootBroadcastReceiver was asked for its current state: DISABLED.)");
        return false;
      // Any state not listed is logged and treated as disabled.
      default:
        AppUtils.logError("UNEXPECTED VALUE FROM getComponentEnabledSetting: " +
          enabledSetting);
        return false;
    }
  }

  /** Sets whether the BootBroadcastReceiver class is enabled for receiving broadcasts from the OS. */
  public static void setReceiverEnabled(Context context, boolean enabled) {
    // The package manager keeps this setting across reboots, so it decides whether the next boot
    // broadcast reaches onReceive.
    ComponentName componentName = new ComponentName(context, BootBroadcastReceiver.class);
    PackageManager pm = context.getPackageManager();

    if (enabled) {
      // DONT_KILL_APP keeps the running process alive while the component state changes.
      pm.setComponentEnabledSetting(componentName,
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
      AppUtils.logDebug("BootBroadcastReceiver: Set state to ENABLED. Listening for boot events.");
    } else {
      pm.setComponentEnabledSetting(componentName,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
      AppUtils.logDebug("BootBroadcastReceiver: Set state to DISABLED. Not listening for boot events.");
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Other actions are ignored, and intent must be non-null because getAction is called on it.
    if (Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
      AppUtils.logDebug("BootBroadcastReceiver: started at boot time.");

      // Re-init the alarm (that was lost as we powered off)
      if (SessionManager.rescheduleAlarm(context)) {
        AppUtils.logDebug("BootBroadcastReceiver: Found and " +
          "successfully rescheduled an alarm.");
      } else {
        AppUtils.logWarn("BootBroadcastReceiver got boot event, but there was " +
          "no alarm to reschedule in prefs.(It might have gone stale while the device was off)");
      }

      AppUtils.logDebug("BootBroadcastReceiver: Exit.");
    }
  }



}
