package com.lorlalor.radyokulesi.manager;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.lorlalor.radyokulesi.AppUtils;

/**
 * This class receives broadcasts when AlarmManager triggers upcoming alarms.
 */
public class AlarmBroadcastReceiver extends WakefulBroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    AppUtils.logDebug("AlarmBroadcastReceiver woke up with an intent: " + intent);

    // Detect if we were actually broadcast to play a station when the alarm went off
    String alarmStationId = intent == null ? null : intent.getStringExtra("IntentExtraStationId");
    // Only intents carrying a station id start playback; a null intent or one without the extra
    // returns without taking a wake lock.
    if (alarmStationId != null) {
      AppUtils.logWarn("AlarmBroadcastReceiver received alarm " +
        "start broadcast with station data. Starting PlayerService...");

      // Start the player while holding a wake lock; the service is told that it must
      // complete the wakeful intent when it is done.
      Intent startPlayerIntent = new Intent(context, PlayerService.class);
      startPlayerIntent.putExtra("IntentExtraStationId", alarmStationId);
      // The wake lock taken by startWakefulService is held until completeWakefulIntent is called
      // for this intent, and this flag passes that duty to PlayerService.
      startPlayerIntent.putExtra("IntentExtraWakefulIntentMustBeCompleted", true);
      WakefulBroadcastReceiver.startWakefulService(context, startPlayerIntent);
    }
  }
}
