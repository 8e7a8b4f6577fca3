/*
 * Schedules one delayed WorkManager job that later has InactivityPokeNotificationWorker show a
 * reminder about a station. scheduleNotification packs the station, a randomly picked title, the
 * body and the iteration into the work input. It then cancels every job tagged
 * pokeNotificationWork and enqueues the new one as unique work with REPLACE, so only the newest
 * request stays pending. The delay grows with the iteration, and the worker calls back here with
 * the next iteration to chain the reminders.
 */
package com.lorlalor.radyokulesi.manager.localnotifications;

import android.content.Context;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lorlalor.radyokulesi.AppUtils;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.bluespiresoftware.aRadioCat.R;

public class InactivityPokeNotificationScheduler {
	/**
	 * Input keys shared with the worker, which reads the values back under the same names.
	 */
	final static String KEY_STATION_ID = "KeyStationId";
	final static String KEY_STATION_NAME = "KeyStationName";
	final static String KEY_MESSAGE_TITLE = "KeyMessageTitle";
	final static String KEY_MESSAGE_BODY = "KeyMessageBody";
	final static String KEY_INACTIVITY_NOTIF_ITERATION = "KeyInactivityIteration";

	// Rules:
	// - Wakes up after IntervalDays + (PokeNotificationsSent * ExtraDays)
	// - After PokeNotificationsSent == MaxNotifications, stop showing them ever again.
	public static void cancelAllNotifications(Context context) {
		cancelWork(getWorkManager(context));
	}

	private static void cancelWork(WorkManager workManager) {
		Log.w("PokeNotification", "cancelAllScheduledNotifications");
		if (workManager != null) {
			workManager.cancelAllWorkByTag("pokeNotificationWork");
		}
	}

	/**
	 * Switches the delay to one hour and lifts the worker's iteration limit; it returns false, so
	 * the day-based delays and the limit apply.
	 */
	static boolean isTestMode() {
		return false;
	}

	/**
	 * nextInt(3) yields only 0 to 2, so each of the three titles is equally likely and the default
	 * label is never reached on its own.
	 */
	private static String getRandomTitle(Context context) {
		int title = -1;
		switch (new Random().nextInt(3)) {
			case 0:
				title = R.string.inactivity_notif_message_title1;
				break;
			case 1:
				title = R.string.inactivity_notif_message_title2;
				break;
			case 2:
			default:
				title = R.string.inactivity_notif_message_title3;
				break;
		}

		return context.getString(title);
	}

	/**
	 * Returns null when both the normal lookup and a manual initialize with a default
	 * Configuration fail, so callers must check the result.
	 */
	private static WorkManager getWorkManager(Context context) {
		WorkManager workManager = null;

		try {
			workManager = WorkManager.getInstance(context);
		} catch (IllegalStateException ex) {
			AppUtils.logError("WorkManager init failed. " + ex.getMessage() + " TRYING TO RECOVER USING MANUAL INIT...");
			try {
				Configuration wmConfig = new Configuration.Builder().build();
				WorkManager.initialize(context, wmConfig);
				workManager = WorkManager.getInstance(context);
			} catch (Exception ex2) {
				AppUtils.logError("WorkManager RECOVERY MANUAL INIT FAILED! " + ex2.getMessage());
			}
		}

		return workManager;
	}

	/**
	 * Outside test mode the delay is in days: iteration 0 gives 30, 2 gives 50 and 5
	 * gives 80. Otherwise it is 1 hour, with the unit chosen in scheduleNotification.
	 */
	private static int computeDelay(int iteration) {
		return isTestMode() ? 1 : 30 + iteration*10;
	}

	/**
	 * The iteration counts the pokes already chained: a play starts at 0 and each worker run
	 * passes one more, so iteration 3 fires 60 days after it is scheduled.
	 */
	public static void scheduleNotification(Context context, String stationName, int stationId, int inactivityIterations) {
		final String body = context.getString(R.string.inactivity_notif_message_body, stationName);
		final String title = getRandomTitle(context);
		final Data inputData = new Data.Builder()
			.putInt(KEY_STATION_ID, stationId)
			.putString(KEY_STATION_NAME, stationName)
			.putString(KEY_MESSAGE_TITLE, title)
			.putString(KEY_MESSAGE_BODY, body)
			.putInt(KEY_INACTIVITY_NOTIF_ITERATION, inactivityIterations)
			.build();

		int delay = computeDelay(inactivityIterations);
		TimeUnit delayUnit = isTestMode() ? TimeUnit.HOURS : TimeUnit.DAYS;

		OneTimeWorkRequest pokeRequest =
			new OneTimeWorkRequest.Builder(InactivityPokeNotificationWorker.class)
				.setInitialDelay(delay, delayUnit)
				.setInputData(inputData)
				.addTag("pokeNotificationWork")
				.build();

		WorkManager workManager = getWorkManager(context);
		if (workManager != null) {
			// Cancelling by tag as well as replacing the unique work clears any pending poke, so
			// each new schedule restarts the countdown.
			cancelWork(workManager);
			WorkManager.getInstance(context)
				.beginUniqueWork("PokeNotificationUniqueWork", ExistingWorkPolicy.REPLACE, pokeRequest)
				.enqueue();

			String.format("PokeNotification: Inactivity poke notification %s scheduled. (Station:%s) Scheduled time of firing: %d %s",
				inputData.getString(KEY_STATION_NAME),
				pokeRequest,
				delay,
				delayUnit.toString());
		} else {
			AppUtils.logError("InactivityPokeNotificationScheduler couldn't initialize WorkManager! PokeNotification scheduling aborted.");
		}
	}
}
