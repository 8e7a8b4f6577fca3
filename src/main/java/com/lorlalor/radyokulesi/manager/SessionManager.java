/*
 * Holds process-wide session state in static fields and the actions built on it.
 * onApplicationLaunch must run once per process before getDeviceId or analytics logging can work.
 * It restores a cached init response, sets up Firebase Analytics and re-arms any saved alarm. Each
 * MainActivity resume throttles device registration to every 5 minutes and init refreshes to every
 * 30 minutes, using timestamps that other code resets through markDeviceRegistered and
 * markInitRefreshed. Alarms go through AlarmManager with a single shared PendingIntent, and are
 * kept in LocalDataManager with the boot receiver enabled only while one is set. The off timer is
 * a Handler callback whose presence marks the timer as active. Every state change posts an event
 * for the UI.
 */
package com.lorlalor.radyokulesi.manager;

import static com.lorlalor.radyokulesi.AppUtils.formatTime;
import static com.lorlalor.radyokulesi.AppUtils.logDebug;
import static com.lorlalor.radyokulesi.AppUtils.logError;
import static com.lorlalor.radyokulesi.AppUtils.logInfo;
import static com.lorlalor.radyokulesi.AppUtils.logVerbose;
import static com.lorlalor.radyokulesi.AppUtils.logWarn;
import static com.lorlalor.radyokulesi.AppUtils.postMessageEvent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorlalor.radyokulesi.API.InitResponse;
import com.lorlalor.radyokulesi.API.ServiceManager;
import com.lorlalor.radyokulesi.API.UncalculatedInitResponse;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.activity.OffTimerSelectorActivity;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.model.Station;

import java.util.Date;
import java.util.Locale;

import net.bluespiresoftware.aRadioCat.R;

public class SessionManager {
	/**
	 * Starts at 0, so the first battery warning in a session always shows.
	 */
	private static long lastBatteryWarningTime = 0;

	/**
	 * Epoch milliseconds when the off timer fires; set to -1 after cancel or finish, and 0 before
	 * any timer has started.
	 */
	private static long offTimerEndTime;
	private static Handler offTimerHandler;
	private static Runnable offTimerRunnable;

	public enum SortOrder {Name, Popularity}
	private static SortOrder sortOrder = SortOrder.Name;

	/**
	 * Starts at 0, which makes the elapsed time huge, so the first check after launch always finds
	 * the work due.
	 */
	private static long lastDeviceRegistrationTime = 0;
	private static long lastInitRefreshTime = 0;
	private static CharSequence lastSearch = null;
	public static final LogBag logBag = new LogBag();
	private static String deviceId;
	private static String language;
	private static String initiator;
	private static FirebaseAnalytics analytics;
	private static boolean launched;

	public static void cancelAlarm(Context context, boolean cleanupReceiverSetting) {
		LocalDataManager.deleteAlarm(context);
		// A null alarm builds an intent with the same target and request code 0 but no extras.
		// PendingIntent matching ignores extras, so this finds the intent that scheduleAlarm
		// registered and cancels it.
		PendingIntent pi = createAlarmIntent(context, null);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);

		if(cleanupReceiverSetting) {
			if(BootBroadcastReceiver.isReceiverEnabled(context)) {
				BootBroadcastReceiver.setReceiverEnabled(context, false);
			}
		}
	}

	public static boolean canScheduleExactAlarms(Context context) {
		// Before Android S an app needs no special access for exact alarms, so the answer is
		// always true there.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			return true;
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		return am != null && am.canScheduleExactAlarms();
	}

	private static PendingIntent createAlarmIntent(Context context, LocalDataManager.Alarm alarm) {
		Intent intent = new Intent(context, AlarmBroadcastReceiver.class);

		if(alarm != null) {
			Station station = alarm.getStation();

			// The extra holds the whole station serialized as JSON, despite its key name.
			String stationJson = new Gson().toJson(station);
			logDebug("Alarm station will be: " + station.getName() + " #" + station.getId());

			intent.putExtra("IntentExtraStationId", stationJson);
		}

		// FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent, which together
		// with the fixed request code keeps at most one alarm intent. FLAG_IMMUTABLE exists only
		// from API 23.
		int flags;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			flags = PendingIntent.FLAG_UPDATE_CURRENT;
		} else {
			flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		}

		return PendingIntent.getBroadcast(context, 0, intent, flags);
	}

	public static boolean isLatestBuildUnrated(Context context) {
		return !LocalDataManager.isLatestBuildRated(context);
	}

	private static boolean isInitRefreshDue() {
		long diffMs = System.currentTimeMillis() - lastInitRefreshTime;
		long diffSecond = diffMs / 1000;
		logVerbose(diffSecond + " secs since last init refresh.");

		// Strictly more than 1800 seconds: after 1,800,999 ms the truncated value is 1800 and the
		// refresh is not due, while after 1,801,000 ms it is.
		return diffSecond > (30 * 60);
	}

	public static boolean isPowerSaveMode(Context context) {
		boolean isPowerSaveMode = false;
		// Power save mode can only be queried from Lollipop on, so older devices always report
		// false.
		if(AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isPowerSaveMode = powerManager != null && powerManager.isPowerSaveMode();
		}
		return isPowerSaveMode;
	}

	private static boolean isDeviceRegistrationDue() {
		long diffMs = System.currentTimeMillis() - lastDeviceRegistrationTime;
		long diffSecond = diffMs / 1000;
		logVerbose(diffSecond + " secs since last device registration.");

		// Due after more than 300 whole seconds, with the same truncation as isInitRefreshDue.
		return diffSecond > (5 * 60);
	}

	private static void onCancelOffTimerConfirmed(@NonNull Context context, DialogInterface dialog, int which) {
		cancelOffTimer();
		Toast.makeText(context, R.string.uyku_modu_iptal_edildi, Toast.LENGTH_SHORT).show();
	}

	private static void cancelOffTimer() {
		logDebug("Off timer cancelled.");

		// The pending runnable is removed before the references are dropped, otherwise it would
		// still fire and stop playback.
		if(offTimerHandler != null) offTimerHandler.removeCallbacks(offTimerRunnable);
		offTimerHandler = null;
		offTimerRunnable = null;
		offTimerEndTime = -1;

		postMessageEvent("EVENT_OFFTIMER_STATE_CHANGED");
	}

	public static String getDeviceId() {
		// Stays null until onApplicationLaunch sets it, so calling this earlier throws.
		if(deviceId == null) {
			throw new RuntimeException("device ID not ready yet");
		}

		return deviceId;
	}

	public static String getLanguage() {
		if(language == null) {
			// Cached after the first call, so a later change of the device locale is not picked up
			// in this process.
			language = Locale.getDefault().getLanguage();
		}

		return language;
	}

	public static CharSequence getLastSearch() {
		return lastSearch;
	}

	public static long getOffTimerEndTime() {
		return offTimerEndTime;
	}

	public static SortOrder getSortOrder() {
		return sortOrder;
	}

	public static boolean isLaunched() {
		return launched;
	}

	public static void logAnalyticsEvent(String eventName, String category, @Nullable String itemId) {
		logInfo("Sending analytics event: " + eventName + " " + category + " " + itemId);

		Bundle b = new Bundle();

		// A null event name drops the event. Category and item ID are optional, and every event is
		// sent as SELECT_CONTENT with the name in ITEM_NAME.
		if(eventName != null) {
			b.putString(FirebaseAnalytics.Param.ITEM_NAME, eventName);

			if(category != null) {
				b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
			}

			if(itemId != null) {
				b.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
			}

			// Before onApplicationLaunch creates the analytics instance, events are only logged as
			// errors and then dropped.
			if(analytics != null) {
				logVerbose("Logging Firebase event: " + eventName + " " + category + " " + itemId);
				analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
			} else {
				logError("logAnalyticsEvent ERROR. firebaseAnalytics NOT INITIALIZED.");
			}
		} else {
			logError("Log event name must be nonnull. Aborting send.");
		}
	}

	public static void logShareEvent(String channelName) {
		try {
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.ITEM_NAME, channelName);
			params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SHARE");
			// If analytics is still null this throws, and the catch below only logs the exception.
			analytics.logEvent(FirebaseAnalytics.Event.SHARE, params);
		} catch(Exception ex) {
			logError("Exception while trying to log Firebase event: " + ex.getMessage());
		}
	}

	public static void markDeviceRegistered() {
		lastDeviceRegistrationTime = System.currentTimeMillis();
	}

	public static void markInitRefreshed() {
		lastInitRefreshTime = System.currentTimeMillis();
	}

	/**
	 * must only be called once per session
	 */
	public static void onApplicationLaunch(Context context, @NonNull String initiator) {
		// Throws before any state changes; launched is set only at the very end, so a launch that
		// throws partway can be run again.
		if(launched) {
			throw new AssertionError("app launch executed multiple times");
		}

		String startingText = "SessionManager.onApplicationLaunch()... (Initiator: " + initiator + " - Context: " + context + ")";
		SessionManager.initiator = initiator;

		logDebug(startingText);

		logDebug("getting device id...");

		deviceId = AppUtils.getDeviceId(context);
		logDebug(AppUtils.getDeviceInfo(context));

		// restore last init response (if one exists)
		UncalculatedInitResponse uninitResp = LocalDataManager.loadInitResponse(context);

		if(uninitResp != null) {
            // The saved sequence is passed to resp.init so the restored response keeps the
            // sequence it was stored with.
            final String oldDbSeq = uninitResp.getSequence();

			logDebug("Saved init data found (local sequence: '" + oldDbSeq + "'). Restoring...");

			final String respStr = uninitResp.getCalculatedResponseString();

			try {
				InitResponse resp = new GsonBuilder().create().fromJson(respStr, InitResponse.class);

				// A response that does not parse, parses to null or fails isValid is logged and
				// skipped, and the launch continues without cached data.
				if(resp == null || !resp.isValid()) {
					throw new Exception("Calculated InitResponse could not pass validity test.");
				}

				resp.init(oldDbSeq);

				DataManager.applyInitResponse(resp);

				logDebug("Successfully restored saved init data.");
			} catch(Exception ex) {
				logError("Error while calculating last saved init response: " + ex.getMessage() + " Will ignore it.");
			}
		}

		// preload favorites file
		LocalDataManager.getFavoritedStationIds(context);

		analytics = FirebaseAnalytics.getInstance(context);
		analytics.setUserProperty("dist_channel", "playstore");
		analytics.setUserProperty("launch_initiator", initiator);

		// Runs after analytics is set up; re-arms a stored alarm on every launch, because the app
		// keeps its own saved copy of the alarm in LocalDataManager.
		rescheduleAlarm(context);

		// Runs after analytics is assigned, so this launch event is actually sent.
		logAnalyticsEvent("App Launch", null, null);

		launched = true;
	}

	public static void onMainActivityResumed(MainActivity activity) {
		// This method never updates the timestamp; registration repeats on every resume until
		// markDeviceRegistered is called.
		if(isDeviceRegistrationDue()) {
			String token = AppUtils.getPushToken();
			ServiceManager.registerDevice(activity.getApplicationContext(), token);
		} else {
			logDebug("Device registration not found to be required.");
		}

		if(SessionManager.isInitRefreshDue()) {
			logDebug("Init refresh required.");
			ServiceManager.fetchInit(activity);
			// The progress bar starts together with the fetch request.
			activity.animateProgressBar(true);
		} else {
			logDebug("Init refresh not found to be required.");
		}

		// Runs on every resume, whatever the two checks above decided.
		PlayerService.MediaButtonIntentReceiver.registerMediaButtons(activity.getApplicationContext());
	}

	static void resetAlarms(Context context) {
		LocalDataManager.deleteAlarm(context);
		BootBroadcastReceiver.setReceiverEnabled(context, false);
		EventMessage.post("EVENT_ALARM_STATE_CHANGED", LocalDataManager.class);
	}

	static /* package */ boolean rescheduleAlarm(Context context) {
		LocalDataManager.Alarm ai = LocalDataManager.getAlarm(context);

		if(ai != null) {
			// Passes false so the boot receiver is left alone, since scheduleAlarm enables it
			// again right after.
			SessionManager.cancelAlarm(context, false);

			scheduleAlarm(context, ai);
			logDebug("Found and rescheduled an alarm: " + ai);
			return true;
		} else {
			logDebug("There seem to be no alarms to reschedule.");
			return false;
		}
	}

	public static void setLastSearch(final CharSequence lastSearch) {
		// Kept only in memory, so the search is lost when the process ends.
		logWarn("Last station search string saved as '" + lastSearch + "'");

		SessionManager.lastSearch = lastSearch;
	}

	public static boolean scheduleAlarm(Context context, LocalDataManager.Alarm alarm) {
		Station station = alarm.getStation();
		long alarmTime = alarm.getTime();

		AppUtils.logDebug("Began setting an alarm with Time: " + alarmTime + "(" + formatTime(alarmTime) + ")" + " Station: " + station);

		PendingIntent pi = createAlarmIntent(context, alarm);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Without an AlarmManager nothing is saved or enabled and false is returned.
		if(am != null) {
			// (23) setExactAndAllowWhileIdle | (19) setExact | (<19) set
			if(AppUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
				// RTC_WAKEUP reads alarmTime as wall-clock epoch milliseconds and wakes the
				// device. The variant allowed while idle also fires during Doze.
				am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pi);
				AppUtils.logDebug("Setting alarm using (23+) setExactAndAllowWhileIdle()...");
			} else if(AppUtils.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
				am.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pi);
				AppUtils.logDebug("Setting alarm using (19+) setExact()...");
			} else {
				am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
				AppUtils.logDebug("Setting alarm using (19-) set()...");
			}

			// The alarm is saved and the boot receiver enabled only once the system alarm is set.
			LocalDataManager.saveAlarm(context, alarm);
			BootBroadcastReceiver.setReceiverEnabled(context, true);

			return true;
		} else {
			return false;
		}
	}

	private static void applySortOrder(SortOrder sortOrder) {
		SessionManager.sortOrder = sortOrder;

		logDebug("Station sorting order set to " + (SessionManager.sortOrder));

		postMessageEvent("EVENT_STATION_SORTING_ORDER_CHANGED");
	}

	public static void showBatterySaverWarning(AppCompatActivity context) {
		if(isPowerSaveMode(context)) {
            long now = new Date().getTime();
			// 1000 * 60 * 2 is 120,000 ms, so the toast shows at most once every two minutes
			// however often this is called.
			if((now - lastBatteryWarningTime) > (1000 * 60 * 2)) {
				lastBatteryWarningTime = now;

				logDebug("Showing battery saver warning...");
				logDebug("Device (with api level 21+) seems to be in power save mode. Showing warning toast.");
				Toast.makeText(context, R.string.battery_saver_mode_warning, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static void startOffTimer(Context context, final int timerSecs) {
		logDebug("Setting off timer to " + timerSecs + " secs...");

		// The no-argument Handler binds to the calling thread's Looper, so this must be called on
		// a thread that has one, such as the main thread.
		offTimerHandler = new Handler();
		final Context appContext = context.getApplicationContext();

		// Captures the application context, so the pending callback does not hold on to the
		// calling activity.
		offTimerRunnable = () -> onOffTimerFinished(timerSecs, appContext);

		// The 1000L makes this long arithmetic, so large values such as 3,000,000 seconds do not
		// overflow int. For example, 1800 seconds gives 1,800,000 ms.
		long timerMS = timerSecs * 1000L;
		offTimerEndTime = System.currentTimeMillis() + timerMS;

		offTimerHandler.postDelayed(offTimerRunnable, timerMS);

		postMessageEvent("EVENT_OFFTIMER_STATE_CHANGED");
	}

	private static void onOffTimerFinished(int timerSecs, Context context) {
		// Stops playback only if something is playing or loading. The state below is reset either
		// way, matching cancelOffTimer.
		if(PlayerController.isPlayingOrLoading()) {
			PlayerController.stopPlaying();
		}

		logDebug("Off timer tick! (after " + timerSecs + " secs)");
		Toast.makeText(context, "Zzz...", Toast.LENGTH_SHORT).show();
		offTimerHandler = null;
		offTimerRunnable = null;
		offTimerEndTime = -1;

		postMessageEvent("EVENT_OFFTIMER_STATE_CHANGED");
	}

	public static void terminate(Context context) {
		logWarn("TERMINATION");

		logWarn("Kill service...");
		// The player service is shut down first, then the activities are closed.
		PlayerController.quitPlayerService();

		logWarn("Kill activities...");
		Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP closes any activities above MainActivity. The extra is carried for
		// MainActivity to read when it receives this intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra("STARTING_PARAM_APP_IS_BEING_TERMINATED", true);
		context.startActivity(intent);
	}

	public static void toggleOffTimer(Context context) {
		// A running timer is only cancelled after the user confirms; the negative button just
		// dismisses the dialog.
		if(isOffTimerActive()) {
			new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.uyku_modu))
				.setMessage(context.getString(R.string.uyku_modu_iptal_onay))
				.setIcon(R.drawable.ic_content_clock)
				.setPositiveButton(context.getString(R.string.evet), (dialog, which) -> onCancelOffTimerConfirmed(context, dialog, which))
				.setNegativeButton(context.getString(R.string.hayir), null)
					.show( );
		} else {
			context.startActivity(new Intent(context, OffTimerSelectorActivity.class));
		}
	}

	public static boolean isOffTimerActive() {
		// The handler is cleared both by cancelOffTimer and by onOffTimerFinished, so this turns
		// false as soon as the timer ends either way.
		return offTimerHandler != null;
	}

	/**
	 * switches between name and popularity sorting
	 */
	public static void toggleSortOrder() {
		SortOrder newOrder;

		if(getSortOrder() == SortOrder.Name) {
			newOrder = SortOrder.Popularity;
		} else {
			newOrder = SortOrder.Name;
		}

		// applySortOrder also posts the sort order change event for listeners.
		applySortOrder(newOrder);
	}
}
