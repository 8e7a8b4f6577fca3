/*
 * Holds the app's single playback state in static fields and passes play, stop and station changes
 * to the PlayerService registered through setPlayerService. Callers pick a station with
 * setStation, which stores it, posts EVENT_STATION_CHANGED and saves it as last played.
 * beginPlayingCurrentStation then either starts the foreground service with an immediate-play
 * extra or reuses the registered one. The service reports back through setState and setMetadata,
 * which post events that readers follow with getState, getStateLabel and getMetadata. A
 * StationRotator interstitial can pause and later resume playback, and next/previous navigation
 * walks whichever station list is available, wrapping at both ends.
 */
package com.lorlalor.radyokulesi.manager;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.RKMediaBrowserService;
import com.lorlalor.radyokulesi.manager.localnotifications.InactivityPokeNotificationScheduler;
import com.lorlalor.radyokulesi.model.Station;

import java.util.ArrayList;

import net.bluespiresoftware.aRadioCat.R;

public class PlayerController {
	/**
	 * Set by setPlayerService and null until then; while null, stop and quit requests are only
	 * logged and sendAction does nothing.
	 */
	private static PlayerService activePlayerService;
	/**
	 * Only one rotator is kept; setInterstitial stops the previous one before replacing it.
	 */
	private static StationRotator interstitial;

	public enum PlaybackState {
		STOPPED,
		LOADING,
		PLAYING,
		ERROR
	}

	/**
	 * Changed only through setState, which posts an event on each real change.
	 */
	static PlaybackState state = PlaybackState.STOPPED;
	static Station currentStation;
	static ArrayList<Station> stationList;
	private static Intent serviceIntent;

	/**
	 * Reset to false on every station change and set by markInterstitialShown, so the
	 * very-high-bitrate interstitial is due at most once per selected station.
	 */
	private static boolean interstitialShown = false;
	/**
	 * Holds the flag passed to the latest beginPlayingCurrentStation call, which
	 * canShowInterstitials reports.
	 */
	private static boolean interstitialsAllowed;

	/**
	 * Latest stream metadata; cleared on a station change and whenever the state leaves PLAYING.
	 */
	private static String metadata;

	public static PlaybackState getState() { return state; }
	public static Station getCurrentStation() { return currentStation; }
	public static boolean isPlayingOrLoading() { return state == PlaybackState.PLAYING || state == PlaybackState.LOADING; }
	public static boolean isInterstitialShowing() { return interstitial != null && interstitial.isActive(); }
	/**
	 * Restarts only when nothing is playing or loading, and passes false so canShowInterstitials
	 * reports false for the resumed play.
	 */
	public static void resumeAfterInterstitial() {
		if (!isPlayingOrLoading()) {
			AppUtils.logDebug("Interstitial: is DISMISSED: Resuming play.");
			beginPlayingCurrentStation(false);
		}
	}
	public static void pauseForInterstitial() {
		AppUtils.logDebug("Interstitial: is ON: Pausing play.");
		stopPlaying();
	}
	public static void quitPlayerService() {
		if (activePlayerService == null) {
			AppUtils.logWarn("quitActivePlayerService with no active service in place");
			return;
		}
		activePlayerService.quitService();
	}
	public static void selectStation(Station station) { setStation(station, false, false); }

	/**
	 * The change branch compares references, so passing the same Station object again skips the
	 * reset and the save and only starts playback if asked. The running service is told of the
	 * change here only when playback isn't requested, because otherwise beginPlayingCurrentStation
	 * calls the service directly.
	 */
	public static void setStation(Station station, boolean beginPlayback, boolean isInterstitialAllowed) {
		AppUtils.logDebug("Set new station: " + station.getName() + " (#" + station.getId() + ") " + station.getUrl());

		if (currentStation != station) {
			metadata = null;
			currentStation = station;
			interstitialShown = false;
			EventMessage.post("EVENT_STATION_CHANGED", PlayerController.class);

			if (activePlayerService != null && !beginPlayback) {
				activePlayerService.onStationChanged();
			}

			// Saving needs the application context, which may be absent, for example when playback
			// starts before any activity exists; the station then stays set in memory only.
			final Context context = RKApplication.getAppContext();
			if (context != null) {
				LocalDataManager.saveLastPlayedStation(context, currentStation);
			} else {
				AppUtils.logWarn("Couldn't save last played station because there is no sharedContext set. Probably MainActivity is not created yet. (e.g. Playing in response to an alarm while app is not running)");
			}
		}
		if (beginPlayback) {
			beginPlayingCurrentStation(isInterstitialAllowed);
		}
	}

	/**
	 * startForegroundService lets the service be started while the app is in the background on
	 * newer Android versions; the extra is added only when immediate playback is asked for.
	 */
	private static void startPlayerService(boolean mustStartPlayingImmediately) {
		AppUtils.logDebug("PlayingManager:startPlayerService");

		final Context context = RKApplication.getAppContext();
		serviceIntent = new Intent(context, PlayerService.class);
		if (mustStartPlayingImmediately) {
			serviceIntent.putExtra("IntentExtraMustStartPlayingImmediately", true);
		}
		ContextCompat.startForegroundService(context, serviceIntent);
	}

	public static void stopPlaying() {
		if (activePlayerService != null) {
			activePlayerService.stopPlaying();
		} else {
			AppUtils.logWarn("WEIRD: PlayingManager stopPlaying called but there is no activePlayerService");
		}
	}

	protected static void sendAction(String action) {
		if (activePlayerService != null) {
			activePlayerService.postStateNotification(action);
		}
	}

	/**
	 * Throws AssertionError if no station is set. With no registered service one is started with
	 * the immediate-play extra; otherwise the registered service is asked to play. Each call logs
	 * a Play event and, unless an interstitial is showing, reschedules the inactivity poke at
	 * iteration 0 when enabled, which replaces any pending poke and so restarts its countdown.
	 */
	public static void beginPlayingCurrentStation(boolean isInterstitialAllowed) {
		interstitialsAllowed = isInterstitialAllowed;
		AppUtils.logDebug("Trigr: allows -- " + interstitialsAllowed);

		if (currentStation == null) {
			throw new AssertionError("Called beginPlayingCurrentStation but no station was set.");
		}

		if (activePlayerService == null) {
			AppUtils.logDebug("No PlayerService found. Starting anew...");
			startPlayerService(true);
		} else {
			AppUtils.logDebug("Reusing existing PlayerService for playback.");
			activePlayerService.beginPlayingCurrentStation();
		}

		SessionManager.logAnalyticsEvent("Play", currentStation.getName(), null);

		if (!isInterstitialShowing() && DataManager.isInactivityNotificationsEnabled()) {
			InactivityPokeNotificationScheduler.scheduleNotification(RKApplication.getAppContext(), currentStation.getName(), currentStation.getId(), 0);
		}
	}

	/**
	 * True only for a flagged station whose interstitial hasn't been marked shown since it was
	 * selected, and only while no rotator is active.
	 */
	public static boolean isVeryHighBitrateInterstitialDue() {
		return !isInterstitialShowing() &&
			currentStation != null &&
			currentStation.isFlaggedVeryHighBitrate() &&
			!interstitialShown;
	}

	public static boolean canShowInterstitials() {
		if (!interstitialsAllowed) {
			AppUtils.logDebug("This play order does not allow interstitials (bc it was started via remote buttons, etc).");
		}
		return interstitialsAllowed;
	}

	/**
	 * The media browser's cached list wins only when the caller is the media browser and the cache
	 * is non-null; otherwise the list from setStationList is returned, which may be null.
	 */
	private static ArrayList<Station> resolveStationList(boolean isCalledFromMediaBrowser) {
		if (isCalledFromMediaBrowser) {
			final ArrayList<Station> cachedStations = RKMediaBrowserService.getCachedStations();
			if (cachedStations != null) {
				return cachedStations;
			}
		}
		return stationList;
	}

	/**
	 * Picks the neighbour of the current station, wrapping at both ends. With 5 stations and the
	 * current one at index 4, next gives 0; at index 0, previous gives 4. A station missing from
	 * the list gives 0 for next and 4 for previous, and a null current station counts as index 0,
	 * so next gives 1. On an empty list get throws, which is caught, reported and turned into
	 * null.
	 */
	static private Station getNextOrPrevStation(boolean isCalledFromMediaBrowser, boolean isPrev) {
		Station currentStation = getCurrentStation();
		AppUtils.logDebug("[NextPrev] getNextPrev start: For currentStation: " + currentStation + " (useMediaBrowserList: " + isCalledFromMediaBrowser + ")");

		ArrayList<Station> currentStationListToBrowse = resolveStationList(isCalledFromMediaBrowser);
		// Fallback order when no list is set: null if station data isn't loaded yet, else the
		// favorites if non-empty, else all stations.
		if (currentStationListToBrowse == null) {
			AppUtils.logWarn("[NextPrev] getNextPrev: there is no currentStationListToBrowse. Probably no mainActivity is in place. Trying to use a fallback list if the station data is ready...");

			if (!DataManager.hasStations()) {
				AppUtils.logWarn("[NextPrev] getNextPrev: Station data is not ready yet. Returning null.");
				return null;
			}

			// station data is ready. let's find a good fallback:
			currentStationListToBrowse = LocalDataManager.getFavoriteStations();
			if (currentStationListToBrowse != null && currentStationListToBrowse.size() > 0) {
				AppUtils.logWarn("[NextPrev] getNextPrev: Using the user favorite list (" + currentStationListToBrowse + ") as the fallback.");
			} else {
				AppUtils.logWarn("[NextPrev] getNextPrev: No favorite list found. Using all stations as the fallback.");
				currentStationListToBrowse = DataManager.getStations();
			}
		}

		int newStationIndex = 0;
		final int currentIndex = (currentStation == null) ? 0 : currentStation.findIndexInList(currentStationListToBrowse);
		boolean currentStationIsMissing = currentIndex < 0;
		final int size = currentStationListToBrowse.size();
		if (currentStationIsMissing) {
			newStationIndex = isPrev ? size - 1 : 0;
		} else if (!isPrev) {
			newStationIndex = currentIndex + 1;
			if (newStationIndex >= size) {
				newStationIndex = 0;
			}
		} else {
			newStationIndex = currentIndex - 1;
			if (newStationIndex < 0) {
				newStationIndex = size - 1;
			}
		}

		try {
			return currentStationListToBrowse.get(newStationIndex);
		} catch (IndexOutOfBoundsException e) {
			AppUtils.logError("[NextPrev] INDEX NOT FOUND " + newStationIndex + " stationList size: " + currentStationListToBrowse.size() + " (current station: " + currentStation + "). Returning null.");
			FirebaseCrashlytics.getInstance().recordException(e);
			return null;
		}
	}

	static public Station getNextStation(boolean isCalledFromMediaBrowser) {
		return getNextOrPrevStation(isCalledFromMediaBrowser, false);
	}

	static public Station getPreviousStation(boolean isCalledFromMediaBrowser) {
		return getNextOrPrevStation(isCalledFromMediaBrowser, true);
	}

	public static StationRotator getInterstitial() {
		return interstitial;
	}

	public static ArrayList<Station> getStationList() {
		return stationList;
	}

	/**
	 * The ERROR text depends on connectivity at the time of the call, and PLAYING shows the latest
	 * metadata once any has arrived.
	 */
	public static String getStateLabel(Context context, PlaybackState state) {
		switch (state) {
			case STOPPED:
				return context.getString(R.string.playing_state_stopped);
			case LOADING:
				return context.getString(R.string.playing_state_loading);
			case ERROR:
				return AppUtils.isNetworkConnected(context) ? context.getString(R.string.playing_state_errored) : context.getString(R.string.playing_state_check_connection);
			case PLAYING:
				return (metadata != null) ? metadata : context.getString(R.string.playing_state_playing);
			default:
				throw new AssertionError("invalid state " + state);
		}
	}

	public static String getMetadata() {
		return metadata;
	}

	/**
	 * A null context falls back to the application context, and the call gives up if that is
	 * missing too. A missing and a found last station both send an EmptyPlay analytics event with
	 * the sender, written as "null" when absent; a found station is played with interstitials
	 * disallowed.
	 */
	public static void retrieveAndPlayLastStation(Context context, String sender) {
		AppUtils.logDebug("PlayingManager.retrieveAndBeginPlayingMostRecentStationIfExists: Trying... (context=" + context + ", sender=" + sender +")");

		if (context == null) {
			context = RKApplication.getAppContext();
			if (context == null) {
				AppUtils.reportSoftFail("retrieveAndBeginPlayingMostRecentStationIfExists was given no context, and there is no sharedContext set. Aborting.");
				return;
			}
		}

		final Station station = LocalDataManager.getLastPlayedStation(context);
		if (station == null) {
			AppUtils.logDebug("PlayingManager.retrieveAndBeginPlayingMostRecentStationIfExists: SETTING_KEY_LAST_PLAYED_STATION_OBJECT does not exist in settings. (Probably the app is recently updated to 2.7.0) No station to play. Safely aborting.");

			AppUtils.sendAnalyticsEvent(context, "EmptyPlay",
				new String[] {"Result", "Sender",},
				new String[] {"Failed: NoLastPlayedStationObject", (sender == null)? "null" : sender});

			return;
		}

		AppUtils.logDebug("PlayingManager.retrieveAndBeginPlayingMostRecentStationIfExists: Found last played station: " + station.getName() + " (#" + station.getId()  + ") " + station.getUrl());
		setStation(station, true, false);

		AppUtils.sendAnalyticsEvent(context, "EmptyPlay",
			new String[] {"Result", "Sender",},
			new String[] {"Success", (sender == null)? "null" : sender});
	}

	/**
	 * Stops and drops the rotator only if it is active; an inactive one is left in place.
	 */
	static void finishRandomSeek() {
		AppUtils.logWarn("PlayingManager ordered to finish random seek. (Probably due to media button press)");

		if (isInterstitialShowing()) {
			interstitial.stop(false);
			interstitial = null;
		}
	}

	/**
	 * Clearing metadata on any state other than PLAYING keeps getStateLabel from showing an old
	 * title after a stop or error. A call with the current state posts no event.
	 */
	protected static void setState(PlaybackState state) {
		if (state != PlayerController.state) {
			AppUtils.logDebug("Setting PlayingManager state: " + state);
			PlayerController.state = state;

			if (state != PlaybackState.PLAYING) {
				metadata = null;
			}
			EventMessage.post("EVENT_PLAYING_STATE_CHANGED", PlayerController.class);
		} else {
			AppUtils.logDebug("PlayingManager setState: was already in the same state (" + state + ")");
		}
	}

	protected static void setPlayerService(PlayerService playerService) {
		PlayerController.activePlayerService = playerService;
	}

	public static void setStationList(ArrayList<Station> stationList) {
		PlayerController.stationList = stationList;
	}

	public static void markInterstitialShown() {
		interstitialShown = true;
	}

	protected static void setMetadata(String metadata) {
		PlayerController.metadata = metadata;
		AppUtils.postMessageEvent("EVENT_METADATA_UPDATED");
	}

	/**
	 * The previous rotator is stopped before being replaced, so two never run at once; passing
	 * null just stops the current one.
	 */
	public static void setInterstitial(StationRotator interstitial) {
		if (PlayerController.interstitial != null) {
			PlayerController.interstitial.stop(false);
		}
		PlayerController.interstitial = interstitial;
	}
}
