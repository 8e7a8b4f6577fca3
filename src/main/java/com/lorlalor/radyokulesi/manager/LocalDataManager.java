package com.lorlalor.radyokulesi.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.CategoryDefaults;
import com.lorlalor.radyokulesi.API.UncalculatedInitResponse;
import com.lorlalor.radyokulesi.model.Station;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.bluespiresoftware.aRadioCat.R;

/**
 * Class for managing related preferences.
 */

public class LocalDataManager {
    /**
     * Cache for user favorites.
     */
    private static ArrayList<Integer> favoriteIds;
    /**
     * Cache for stations that are favorited by user.
     */
    private static ArrayList<Station> favoriteStations;
    /**
     * Cache for user's listening history.
     */
    private static ArrayList<ListeningHistoryItem> listeningHistory;

    private static Gson gson;

    private static int lastRatedBuild = Integer.MIN_VALUE;

    /**
     * Save the last played station in preferences, so it can be retrieved.
     * Will update both the station ID and the station object.
     *
     * @param context the context
     * @param station the last played station
     */
    public static void saveLastPlayedStation(Context context, Station station) {
        AppUtils.logDebug("Saving last played station: SETTING_KEY_LAST_PLAYED_STATION_OBJECT: " + station + " and SETTING_KEY_LAST_PLAYED_STATION_ID: " + station.getId());
        // Both the full station object and its id are stored. getLastPlayedStationId reads only
        // "LPS", so it works even when the object cannot be decoded.
        putObjectSetting(context, "LPStation", station);
        putIntSetting(context, "LPS", station.getId());
    }

    /**
     * Get the ID for the last played station. If there is none, returns defaultWhenNone
     *
     * @param context         the context
     * @param defaultWhenNone the ID to return if there is no station ID known.
     * @return the last played station ID, or defaultWhenNone
     */
    public static int getLastPlayedStationId(Context context, int defaultWhenNone) {
        return getPreferences(context).getInt("LPS", defaultWhenNone);
    }

    /**
     * Get the last playing station object.
     *
     * @param context the context
     * @return the station object
     */
    public static Station getLastPlayedStation(Context context) {
        return getObjectSetting(context, "LPStation", Station.class);
    }

    /**
     * Deletes the cached favorite stations. They are rebuilt on the next access.
     */
    public static void clearFavoriteStationsCache() {
        AppUtils.logDebug("Deleting user favorite stations cache...");
        // Only the station list is dropped; favoriteIds stays cached.
        favoriteStations = null;
    }

    /**
     * Returns the user favorited station IDs.
     *
     * @param context the context
     * @return user favorites
     */
    public static ArrayList<Integer> getFavoritedStationIds(Context context) {
        // Loaded once per process. Every later add, remove and move edits this same list, and
        // saveFavorites writes it whole under "FS".
        if (favoriteIds == null) favoriteIds = loadFavorites(context);
        return favoriteIds;
    }

    /**
     * Retrieves the favorites array from local storage and returns it.
     *
     * @param context The context
     * @return User favorited stations, or an empty array if none found.
     */
    public static ArrayList<Integer> loadFavorites(Context context) {
        // Stored as a JSON array of ids in user order; a missing key gives an empty list.
        String favoriteStationsJSON = getPreferences(context).getString("FS", null);
        AppUtils.logError("FAVSTR: " + favoriteStationsJSON);
        if (favoriteStationsJSON != null) { //We have presaved favorites array.
            return new GsonBuilder().create().fromJson(favoriteStationsJSON, new TypeToken<ArrayList<Integer>>(){}.getType());
        } else {
            AppUtils.logDebug("No presaved user favorites found.");
            return new ArrayList<>();
        }
    }

    /**
     * Returns whether the given station is in user's fav list or not.
     *
     * @param context   the context
     * @param stationId the station to check
     * @return <code>true</code> if fav, <code>false</code> otherwise.
     */
    public static boolean isFavorite(Context context, int stationId) {
        return getFavoritedStationIds(context).contains(stationId);
    }

    /**
     * Deletes the given station from user's favorites array, and stores it.
     *
     * @param context   the context
     * @param stationId station to delete.
     */
    public static void removeFavorite(Context context, int stationId) {
        if (isFavorite(context, stationId)) {
            // The Object cast makes this remove the value stationId. Without it the int would be
            // taken as a list index.
            getFavoritedStationIds(context).remove((Object) stationId);
            AppUtils.logDebug("Deleted " + stationId + " from favorites. (" + favoriteIds + ")");
            saveFavorites(context);
            // Read before the cache refresh. The player is told about the change only when the
            // removed station is the one playing.
            Station currentStat = PlayerController.getCurrentStation();

            refreshFavoriteStations();
            AppUtils.postMessageEvent("EVENT_FAVORITES_EDITED");
            if(currentStat != null && currentStat.getId() == stationId) {
                PlayerController.sendAction("CURRENT STATION FAV STATE CHANGE");
            }
            // Analytics runs after the change is saved, and its failure is only logged, so it
            // never undoes the removal.
            try {
                Station station = DataManager.getStationById(stationId);
                if (station != null) {
                    AppUtils.sendAnalyticsEvent(context, "Favorite_Removal", new String[] { "Station" }, new String[] { station.getName() });
                }
            } catch (Exception e) {
                AppUtils.logError("Couldn't send fav event. " + e.getMessage());
            }
        } else {
            AppUtils.logWarn("Station " + stationId + " doesn't exist in favorites. Skipping fav deletion. Look into why this happened.");
        }
    }

    /**
     * Adds the given station to user favorites array, and stores it.
     *
     * @param context   the context
     * @param stationId station to add.
     */
    public static void addFavorite(Context context, int stationId) {
        // Adding an id that is already present is refused, so favoriteIds holds each id once.
        if (!isFavorite(context, stationId)) {
            // Appended at the end, so a new favorite shows last until moved.
            getFavoritedStationIds(context).add(stationId);
            AppUtils.logDebug("Added " + stationId + " to favorites. (" + favoriteIds + ")");
            saveFavorites(context);
            Station currentStat = PlayerController.getCurrentStation();
            refreshFavoriteStations();
            AppUtils.postMessageEvent("EVENT_FAVORITES_EDITED");
            if(currentStat != null && currentStat.getId() == stationId) {
                PlayerController.sendAction("CURRENT STATION FAV STATE CHANGE");
            }
            try {
                Station station = DataManager.getStationById(stationId);
                if (station != null) {
                    AppUtils.sendAnalyticsEvent(context, "Favorite_Addition", new String[] { "Station" }, new String[] { station.getName() });
                }
            } catch (Exception e) {
                AppUtils.logError("Couldn't send fav event. " + e.getMessage());
            }
        } else {
            AppUtils.logWarn("Station " + stationId + " already existed in favorites. Skipping fav addition. Look into why this happened.");
        }
    }

    /**
     * Stores the current user favorites array to local.
     *
     * @param context The context
     */
    private static void saveFavorites(Context context) {
        SharedPreferences.Editor prefsEd = getPreferences(context).edit();
        // The whole list is rewritten each time. apply() updates the in-memory preferences at once
        // and writes to disk in the background.
        prefsEd.putString("FS", new GsonBuilder().create().toJson(favoriteIds));
        prefsEd.apply();
        AppUtils.logDebug("User favorites saved.");
    }

    /**
     * Returns the {@link ArrayList} that contains listening history of the user.
     *
     * @param context the context
     * @return listening history array
     */
    private static ArrayList<ListeningHistoryItem> getUserListeningHistory(Context context) {
        // Read from "LH" only on first use. After that the cached list is returned and edited in
        // place.
        if(listeningHistory==null){
            SharedPreferences prefs = getPreferences(context);
            String listHistStr = prefs.getString("LH", null);
            AppUtils.logDebug("[ListHist] getUserListeningHistory ListHistStr: " + listHistStr);
            if (listHistStr != null) {
                // Stored history is parsed only when "LHv" holds 3. Any other value, including the
                // -1 of a missing key, discards it.
                if (isHistoryVersionCurrent(context, prefs)) {
                    // Reads and writes both go through getGson, so timestamps use the same date
                    // format.
                    Gson gson = getGson();
                    try {
                        // On a parse failure listeningHistory stays null and falls through to an
                        // empty list below.
                        listeningHistory = gson.fromJson(listHistStr, new TypeToken<ArrayList<ListeningHistoryItem>>() {
                        }.getType());
                    } catch (Exception e) {
                        AppUtils.logError("[ListHist] ERROR WHILE PARSING ListHistStr IN DEFAULTS: '" + e.getMessage() + "' Clearing ListHistStr and returning empty array.");
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                } else {
                    AppUtils.logWarn("[ListHist] getUserListeningHistory: Saved ListHistStr has incompatible version (must be first launch after update). Clearing ListHistStr.");
                    // Incompatible history version. Clear history
                    markHistoryVersionCurrent(context, prefs);
                    clearListeningHistory(context, prefs);
                    FirebaseCrashlytics.getInstance().recordException(new Exception("UserListeningHistoryMismatch(3-1.2.0)"));
                }
            } else {
                AppUtils.logDebug("[ListHist] getUserListeningHistory: Listening history initializing for the first time on device.");
            }
            if(listeningHistory==null){
                listeningHistory = new ArrayList<>();
            }
        }
        AppUtils.logDebug("[ListHist] getUserListeningHistory returns: " + listeningHistory);
        return listeningHistory;
    }

    /**
     * Returns the stations inside the user's listening history array
     *
     * @param context    The context
     * @param uniqueOnly If true, ignore multiple listening occurrences of the same station, and return them only once
     * @return The stations inside the history that are known in the current station list.
     */
    public static ArrayList<Station> getUserListeningHistoryStations(Context context, boolean uniqueOnly) {
        ArrayList<ListeningHistoryItem> tmpHist = getUserListeningHistory(context);
        // History is newest first, so the occurrence kept for each station is its most recent
        // listen. The scan is quadratic, bounded by the 50-entry limit.
        if (uniqueOnly) { // If only unique instances.
            ArrayList<ListeningHistoryItem> uniqueHist = new ArrayList<>();
            for (ListeningHistoryItem hist : tmpHist) { // Loop through the array
                //If the same station(by ID) already exists in result array, filter returns a non-empty array.
                if (AppUtils.filter(uniqueHist, o -> isSameStation(hist, o)).size() == 0) {
                    //So, if it returns length 0, we should add this item to results.
                    uniqueHist.add(hist);
                }
            }
            tmpHist = uniqueHist;
        }
        ArrayList<Station> result = new ArrayList<>();
        for (ListeningHistoryItem hist : tmpHist) { //Loop through the history
            // Null while the repository has no stations yet, so before stations load this returns
            // an empty list.
            Station station = hist.getStation();  //Find the station from current list
            if (station != null) {//If we have this station data.. Add it to returning array.
                result.add(station);
            } else {//This SHOULDN'T be happening...
                AppUtils.logWarn("[ListHist] User listening history contains a station that is not in the station list. Station ID: #" + hist.stationId + ". Skipping");
            }
        }
        return result;
    }

    /**
     * Adds an occurence of listening to the given station at the given time to user's listening history array.
     * Keeps up to 50 entries in the history array. Deletes the older ones.
     *
     * @param context The context
     * @param station The listen station.
     * @param time    The time of occurence.
     */
    public static synchronized void addToUserListeningHistory(Context context, Station station, Date time) {
        ListeningHistoryItem newItem = new ListeningHistoryItem(station.getId(), time);
        AppUtils.logDebug("[ListHist] addToUserListeningHistory: Will add: " + newItem);

        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor prefsEd = prefs.edit();
        // Newest entries are at index 0, so only the most recent one is checked. An older entry
        // for the same station within 5 seconds is still added.
        ArrayList<ListeningHistoryItem> history = getUserListeningHistory(context);
        // Prepend the new entry, unless it is a duplicate of the last one
        if (history.size() > 0
                && history.get(0).isDuplicateOf(newItem)) {
            // This is erroneous action, skip
            AppUtils.logDebug("[ListHist] addToUserListeningHistory: The new item (" + newItem + ") is a duplicate of the last item in the history (Same station added with less than 5secs difference). Skipping.");
            return;
        }
        history.add(0, newItem);
        // Truncate the history array to have 50 entries maximum
        final int limit = 50;
        // Entries past 50 are dropped from the tail, which holds the oldest ones.
        if (history.size() > limit) {
            AppUtils.logWarn("[ListHist] Listening history larger than limit(" + limit + ") after last addition. Truncating. ");
            while (history.size() > limit) {
                history.remove(history.size() - 1);
            }
        }
        listeningHistory=history;
        // getUserListeningHistory returns the cache set just above, so this serializes the
        // truncated list.
        String json = getGson().toJson(getUserListeningHistory(context));
        prefsEd.putString("LH", json);
        prefsEd.putInt("LHv", 3);
        prefsEd.apply();
        AppUtils.logDebug("[ListHist] Listening history saved: " + json + " (size: " + listeningHistory.size() + ")");
    }

    /**
     * Removes the saved listening history from the device and clears its cache.
     *
     * @param context      The context
     * @param sharedPrefrs The preferences. (Optional - can be <code>null</code>
     */
    public static void clearListeningHistory(Context context, SharedPreferences sharedPrefrs) {
        // A null argument falls back to the brand-named preferences file.
        SharedPreferences prefs = (sharedPrefrs == null ? getPreferences(context) : sharedPrefrs);
        SharedPreferences.Editor prefsEd = prefs.edit();
        prefsEd.remove("LH");
        prefsEd.apply();
        // Nulling the cache makes the next read reload from "LH". apply() updates memory at once,
        // so the key is already gone and an empty list results.
        listeningHistory=null;
        AppUtils.logDebug("[ListHist] clearUserListeningHistory finished.");
    }

    /**
     * Sets the history array version to the current version constant to be able to use the old array.
     *
     * @param context      The context
     * @param sharedPrefrs The preferences. (Optional - can be <code>null</code>
     */
    private static void markHistoryVersionCurrent(Context context, SharedPreferences sharedPrefrs) {
        SharedPreferences prefs = (sharedPrefrs == null ? getPreferences(context) : sharedPrefrs);
        SharedPreferences.Editor prefsEd = prefs.edit();
        prefsEd.putInt("LHv", 3);
        prefsEd.apply();
    }

    /**
     * Returns if the current listening history version written on disk is same with the version code defined in the app.
     *
     * @param context      The context
     * @param sharedPrefrs The preferences. (Optional - can be <code>null</code>
     * @return true if versions are equal, false otherwise.
     */
    private static boolean isHistoryVersionCurrent(Context context, SharedPreferences sharedPrefrs) {
        SharedPreferences prefs = (sharedPrefrs == null ? getPreferences(context) : sharedPrefrs);
        int writtenUserListeningVersion = prefs.getInt("LHv", -1);
        return writtenUserListeningVersion == 3;
    }

    /**
     * Helper function to compare two listening instances in the listening history array.
     *
     * @param a     The first item to compare
     * @param other The second item
     * @return True is they are the same(regardless of timestamps), false otherwise.
     */
    private static boolean isSameStation(ListeningHistoryItem a, ListeningHistoryItem other) {
        // Compares station ids only; timestamps are ignored.
        return other.stationId == a.stationId;
    }

    /**
     * Sets the night mode as wanted, and also updates the related preference.
     *
     * @param context the context
     * @param enable  Enable night mode?
     * @param launch  Is this being called from Application onCreate?
     */
    public static void applyNightMode(Context context, boolean enable, boolean launch) {
        // At launch the value was just read from preferences, so it is neither saved again nor
        // reported to analytics.
        if (!launch) { //If we are not setting night mode from the launch event, save to preferences.
            AppUtils.logDebug("NMS: saving night mode setting in prefs as: " + enable);
            SharedPreferences.Editor prefsEd = getPreferences(context).edit();
            // Stored as int 1 or 0 in the brand-named file, which is where isNightModeSet reads
            // it.
            prefsEd.putInt(context.getString(R.string.setting_night_mode_preference), enable ? 1 : 0);
            prefsEd.apply();

            AppUtils.sendAnalyticsEvent(context, "Night_Mode_Setting_Changed", new String[]{"On"}, new String[]{enable ? "Yes" : "No"});
        }
        AppUtils.logDebug("NMS: setting defaultNightMode:" + enable);
        //Apply the given night mode
        int nightMode = enable ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
        if(AppCompatDelegate.getDefaultNightMode() != nightMode) {
            AppCompatDelegate.setDefaultNightMode(nightMode);
        }
    }

    /**
     * Returns if a user has enabled night mode or not
     *
     * @param context the context
     * @return true if user enabled it, false otherwise.
     */
    public static boolean isNightModeSet(Context context) {
        // A missing key gives -1, so both -1 and 0 mean day mode.
        int savedNightMode = getIntSetting(context, context.getString(R.string.setting_night_mode_preference)); //Default must be -1.

        return savedNightMode == 1; //Default should be false.
    }

    /**
     * Returns if a user has enabled night mode or not
     *
     * @param context the context
     * @return true if user enabled it, false otherwise.
     */
    public static boolean isNightModeEnabled(Context context) {
        return getIntSetting(context, context.getString(R.string.setting_night_mode_preference)) == 1;
    }

    /**
     * Returns if a user has enabled the extra wake lock option
     *
     * @return true if user enabled it, false otherwise.
     */
    public static boolean isExtraWakeLockEnabled(Context context) {
        // These toggles live in the default shared preferences, a different file from
        // getPreferences. A key written in one file is not seen in the other.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.setting_enable_extra_wake_lock), false); //Default should be false.
    }

    /**
     * Returns if a user has enabled the option to always use exoplayer instead of vlc.
     *
     * @return true if user enabled it, false otherwise
     */
    public static boolean isAlwaysUseExoplayer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.setting_always_use_exoplayer), false); //Default should be false.
    }

    /**
     * Returns if the favorites reorder tip dialog was shown.
     *
     * @return true if shown, false otherwise
     */
    public static boolean isFavoritesReorderTipShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.setting_favorites_reorder_tip_shown), false); //Default should be false.
    }

    /**
     * Sets and saves the favorites reorder dialog shown flag.
     */
    public static void setFavoritesReorderTipShown(Context context) {
        SharedPreferences.Editor prefsEd = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefsEd.putBoolean(context.getString(R.string.setting_favorites_reorder_tip_shown), true);
        prefsEd.apply();
        AppUtils.logVerbose("setting_favorites_reorder_tip_shown set to true");
    }



    /**
     * Returns if a user has enabled the option to disable duckings.
     *
     * @return true if user enabled it, false otherwise.
     */
    public static boolean isNoDuckingOnAudioFocusLoss(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.setting_no_ducking_on_audiofocus_loss), false); //Default should be false.
    }

    /**
     * Returns if a user has enabled the option to stop playback when phone is unplugged
     *
     * @return true if user enabled it, false otherwise.
     */
    public static boolean isStopPlaybackWhenUnplugged(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.setting_stop_playback_when_unplugged), true); //Default should be true.
    }

    /**
     * Returns if a user has enabled the option to stop/pause playback when app is killed.
     *
     * @return true if user enabled it, false otherwise.
     */
    public static boolean isStopPlaybackWhenKilled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.setting_stop_playback_when_killed), false); //Default should be false.
    }

    /**
     * Returns if a user has enabled the option to start playback on app launch(if we are not restoring state)
     *
     * @return true if user enabled it, false otherwise.
     */
    public static boolean isAutoplayOnLaunch(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.setting_autoplay_on_launch), false); //Default should be false.
    }

    /**
     * Returns if a user has enabled the option to ignore null events of the MediaButton intents
     *
     * @return true if user enabled it, false otherwise.
     */
    public static boolean isMediaButtonRestartDisabled(Context context) {
        // Stored as an int: -1 when never set, 0 when re-enabled, 1 when disabled. Only 1 returns
        // true.
        int pref = getIntSetting(context, "pss_IMSRD");
        AppUtils.logDebug("[RestartServiceWithMediaButton] retrieveSettingInactiveMediaSessionRestartsViaMediaButtonsReceivedWithNullEventAreDisabled value: " + pref);
        return pref > 0;//-1: no value set(default), 1: disabled
    }

    /**
     * Writes that if an inactive media session should be restarted when it received a NULL event via media buttons
     *
     * @param context the application context
     * @param disable true if do not restart
     */
    public static void setMediaButtonRestartDisabled(Context context, boolean disable) {
        putIntSetting(context, "pss_IMSRD", disable ? 1 : 0);
        AppUtils.logDebug("[RestartServiceWithMediaButton] setAndSaveInactiveMediaSessionRestartsViaMediaButtonsReceivedWithNullEventAreDisabled set to:" + disable);
    }

    /**
     * Returns if a user has enabled the option to open first tab in the pager on launch
     *
     * @return true if user enabled it, false otherwise.
     */
    public static boolean isOpeningPageOne(Context context) {
        // Stored as a string. Only an exact "1" counts, and the "" default means false.
        String opPageStr = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.setting_opening_page), "");
        return opPageStr.equals("1");
    }

    /**
     * Returns the last saved rated build of the app from preferences.
     *
     * @return build number
     */
    public static int getLastRatedBuild(Context context) {
        // MIN_VALUE marks "not loaded yet". The stored default is 0, so after one read the value
        // is never reloaded from preferences; markAppRated keeps the cache in step.
        if (lastRatedBuild == Integer.MIN_VALUE) { //value is not set - pull from prefs.
            AppUtils.logVerbose("RateNag: Trying to set last rated build from preferences...");
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            //Record version.
            lastRatedBuild = pref.getInt(context.getString(R.string.setting_last_user_rated_version), 0);
        }
        AppUtils.logVerbose("RateNag: Last rated build retrieved as " + lastRatedBuild);
        return lastRatedBuild;
    }

    /**
     * Sets (and saves) the last user rated build no to the current build number, together with the rating time
     */
    public static void markAppRated(Context context) {
        // Must stay equal to the number compared in isLatestBuildRated, or a rating never counts
        // as current.
        lastRatedBuild = 1200;
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
        pref.putInt(context.getString(R.string.setting_last_user_rated_version), lastRatedBuild);
        pref.putLong(context.getString(R.string.setting_last_user_rated_time), new Date().getTime());
        pref.apply();
        AppUtils.sendAnalyticsEvent(context, "Rate_App", null, null);
        AppUtils.logVerbose("RateNag: Last rated build no set to " + lastRatedBuild);
    }

    /**
     * Returns if the user has already rated the CURRENT(!) version code
     *
     * @param context The application context
     * @return true if rated the current version already.
     */
    public static boolean isLatestBuildRated(Context context) {
        return getLastRatedBuild(context) == 1200; //It is the latest rated version if they are equal.
    }

    /**
     * Returns if the user has already rated ANY build
     *
     * @param context The application context
     * @return true if rated ANY build before.
     */
    public static boolean hasRatedBuild(Context context) {
        // 0 is the default when never rated, so any positive stored build counts.
        return getLastRatedBuild(context) > 0;
    }

    /**
     * Retrieves and returns the environment-dependent logo resource id for the given station id, from the local resources.
     *
     * @param station The station to fetch the logo id of
     * @return The drawable resource id
     */
    public static int getStationLogoResId(Context context,Station station) {
        final String LogoResourceNameBase = "stationlogo_";
        // Station 42 looks up drawable "stationlogo_42". getIdentifier returns 0 when no such
        // drawable is bundled.
        String logoResName = LogoResourceNameBase + station.getId();
        return  context.getResources().getIdentifier(logoResName, "drawable", context.getPackageName());
    }
    
    /**
     * Sets and saves the DST prompt shown flag.
     */
    public static void setDstPromptShown(Context context) {
        SharedPreferences.Editor prefsEd = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefsEd.putBoolean("DSTpib", true);
        prefsEd.apply();
        AppUtils.logVerbose("setting_favorites_reorder_tip_shown set to true");
    }

    /**
     * Returns if the DST prompt was shown.
     *
     * @return true if shown, false otherwise.
     */
    public static boolean isDstPromptShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("DSTpib", false);
    }

    public static void setBackgroundTutorialShown(Context context) {
        SharedPreferences.Editor prefsEd = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefsEd.putBoolean("BGTs", true);
        prefsEd.apply();
    }

    public static boolean isBackgroundTutorialShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("BGTs", false);
    }

    public static boolean shouldSkipBackgroundTutorial(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("BGTskip", false);
    }

    /**
     * Returns a setting int value
     *
     * @param context the context
     * @param tag the key tag to search for
     * @return the stored int, or -1 if there is none.
     */
    public static int getIntSetting(Context context, String tag) {
        SharedPreferences prefs = getPreferences(context);
        // -1 is returned for a missing key, so callers treat -1 as never set.
        return prefs.getInt(tag, -1);
    }

    /**
     * Deletes the alarm object
     *
     * @param context the context
     */
    public static void deleteAlarm(Context context) {
        AppUtils.logDebug("Deleting alarm object...");
        // Writing null through putString removes the key, so getObjectSetting then finds no "ALM"
        // and returns null.
        putStringSetting(context, "ALM", null);
    }

    /**
     * Stores the alarm object, indicating that an alarm to play this station was set
     *
     * @param context the context
     * @param alarm the alarm object
     */
    public static void saveAlarm(Context context, Alarm alarm) {
        AppUtils.logDebug("Saving alarm object: " + alarm);
        // Stored as JSON with plain Gson, including the whole station object; it is read back only
        // through getObjectSetting.
        putObjectSetting(context, "ALM", alarm);
    }

    /**
     * Stores the InitResponse as JSON in a local file.
     *
     * @param res The InitResponse to store
     * @return always false
     */
    public static boolean saveInitResponse(Context context, UncalculatedInitResponse res) {
       final String Filename_InitResponseTxt = "Checksum";
        // The file name must match loadInitResponse. FileOutputStream truncates, so each save
        // replaces the previous response.
        File file = new File(context.getFilesDir(), Filename_InitResponseTxt);
        // A file that does not exist yet counts as writable.
        if(isChecksumFileWritable(file)) {
            try {
                FileOutputStream fos = new FileOutputStream(file);
                String resStr = new GsonBuilder().create().toJson(res);
                fos.write(resStr.getBytes());
                fos.close();
                AppUtils.logDebug("InitResponse successfully saved to local.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Retrieves and parses the InitResponse from a local file. If not available, return null.
     *
     * @return The retrieved response.
     */
    public static UncalculatedInitResponse loadInitResponse(Context context) {
        final String Filename_InitResponseTxt = "Checksum";
        File file = new File(context.getFilesDir(), Filename_InitResponseTxt);
        // A missing file on first launch, malformed JSON or any other failure all return null.
        try (FileReader fr = new FileReader(file)) {
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(fr, UncalculatedInitResponse.class);
        } catch (JsonSyntaxException e) { //we may retrieved malformed response
            AppUtils.logError(e.getMessage() + " MALFORMED JSON FOUND IN SAVED INIT. WILL IGNORE. " + e.getMessage());
        } catch (FileNotFoundException e) { //no saved response yet
            AppUtils.logDebug("No pre-saved InitResponse file found. Probably first launch.");
        } catch (Exception e) {
            AppUtils.logError("Exception while retrieving init response. Will ignore it. (Error was: " + e.getMessage() + ")");
        }
        return null;
    }

    /**
     * Returns a setting String value
     *
     * @param context the context
     * @param tag the key tag to search for
     * @return the stored String, or null if there is value none.
     */
    public static String getStringSetting(Context context, String tag) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getString(tag, null);
    }

    /**
     * Returns the generic object setting value. Will check if there is a setting with the given tag exists. If not, will return null
     * If there ever was an error decoding the string, it will return null.
     *
     * @param context    The context
     * @param tag        The tag to search for
     * @param returnType The class type to cast
     * @return Generic object if found, null otherwise.
     */
    public static <T> T getObjectSetting(Context context, String tag, Class<T> returnType) {
        SharedPreferences prefs = getPreferences(context);
        // A missing key returns null without parsing. Any decode error also gives null, so callers
        // cannot tell the two apart.
        if (prefs.contains(tag)) {
            // This is plain Gson, not the dated getGson instance; values saved by putObjectSetting
            // are read here with the same settings.
            Gson gson = new Gson();
            try {
                return gson.fromJson(prefs.getString(tag, ""), returnType);
            } catch (Exception ex) {
                AppUtils.logError("Error while retrieving setting object! Will return null. (Error was: " + ex.getMessage() + ")");
                ex.printStackTrace();
            }
        }
        return null;

    }

    /**
     * Returns an alarm if there is one.
     * <p></p>
     * We store alarm object in preferences, so if there is a saved object we will return it. If the
     * saved alarm is stale (fire time passed and not repeating), it is deleted, the boot receiver
     * gets disabled and null is returned.
     *
     * @param ctx The application context.
     * @return The alarm instance if present, null otherwise.
     */
    public static Alarm getAlarm(Context ctx) {
        final long STALE_ALARM_TOLERANCE_MS = 30000L; // 30 seconds
        Alarm alarm = getObjectSetting(ctx, "ALM", Alarm.class);
        AppUtils.logDebug("Existing alarm retrieved: " + alarm);

        // Stale means a non-repeating alarm whose time is at least 30 s in the past. With now =
        // 100000, a time of 70000 is deleted and 75000 is kept. Repeating alarms are never purged
        // here.
        if (alarm != null
                && alarm.getTime() <= System.currentTimeMillis() - STALE_ALARM_TOLERANCE_MS
                && !alarm.isRepeating()) {
            AppUtils.logWarn("Found (" + (System.currentTimeMillis() - alarm.getTime()) + " secs) stale alarm object!(Fire time passed, and not repeating) Deleting from prefs.");
            deleteAlarm(ctx);
            // With the alarm deleted, the boot receiver is turned off as well.
            BootBroadcastReceiver.setReceiverEnabled(ctx, false);
            return null;
        }
        return alarm;

    }

    /**
     * Set an integer setting value with the given key and value
     *
     * @param context the context
     * @param key     the key to use
     * @param value   the int value to set
     */
    public static void putIntSetting(Context context, String key, int value) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Set an object setting value
     *
     * @param context the context
     * @param tag     the key tag to use
     * @param obj     the object
     */
    public static void putObjectSetting(Context context, String tag, Object obj) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor prefsEd = prefs.edit();
        Gson gson = new Gson();
        prefsEd.putString(tag, gson.toJson(obj));
        prefsEd.apply();
    }

    /**
     * Set a String setting value
     *
     * @param context the context
     * @param key     the key to use
     * @param value   the value to set
     */
    public static void putStringSetting(Context context, String key, String value) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Loads the drawable belonging to the given station, into the given image view
     *
     * @param context The context
     * @param station The station whose logo will be used
     * @param iv      The image view to load the image into
     */
    public static void loadStationLogoInto(Context context, ImageView iv,Station station) {
        Glide.with(context).clear(iv); //Clear the image view
        loadStationLogo(context,station).apply(RequestOptions.circleCropTransform()).into(iv);
    }

    /**
     * Returns a request loading the logo of the given station: the bundled drawable if there is one,
     * the remote logo otherwise.
     *
     * @param station The station whose logo will be loaded
     * @return the request for the station logo
     */
    public static RequestBuilder<Drawable> loadStationLogo(Context context, Station station) {
        int logoResId = getStationLogoResId(context,station);
        BaseRequestOptions<?> ro = new RequestOptions().error(R.drawable.ic_launcher);
        // 0 means no bundled logo, so the remote logo is requested with the station headers.
        if(logoResId != 0) { //we have local image!
            return Glide.with(context).load(logoResId).apply(ro);
        } else {
            LazyHeaders headers = buildStreamHeaders(station.getId());
            ro = ro.placeholder(R.drawable.ic_launcher);
            return Glide.with(context).load(new GlideUrl(station.getLogoUrl("default"), headers)).apply(ro);
        }
    }


    public static LazyHeaders buildStreamHeaders(int stationId){

        // Header values depend on the station id. For station 100, User-Agent ends "(G: 12943)",
        // since (100 + 7500) * 2 - 3467 + 1210 = 12943, and X-App-Version ends with 9596, since
        // 15200 - 5604 = 9596.
        return new LazyHeaders.Builder()
                .addHeader("X-Card", "YOUR_X_CARD_KEY")
                .addHeader("User-Agent", AppUtils.getBrandName(false) + " " + "(" + "G: " + (((stationId + 7500) * 2) - 3467 + 1210) + ")")
                .addHeader("X-App-Version", AppUtils.getVersionName() + " " + ((((stationId + 7500) * 2) - 5604))).build();
    }

    /**
     * Returns the user favorites as a {@link ArrayList<Station>}
     *
     * @return The stations that user favorited
     */
    public static ArrayList<Station> getFavoriteStations() {
        // Rebuilt only when null; clearFavoriteStationsCache forces a rebuild on the next call.
        if (favoriteStations == null) {
            refreshFavoriteStations();
        }
        return favoriteStations;
    }

    /**
     * Synchronized on the class, the same lock addToUserListeningHistory holds, so the shared
     * instance is created once.
     */
    private static synchronized Gson getGson() {
        // Lazily created Gson using the listening history date format
        if (gson == null) {
            // History dates are written with this pattern to whole seconds, so milliseconds are
            // lost on reload. Changing the pattern stops existing stored entries from parsing,
            // which leaves the history empty in memory.
            gson = new GsonBuilder().setDateFormat("yyyy/MM/dd HH:mm:ss [Z]").create();
        }
        return gson;
    }

    /**
     * Returns the preferences.
     *
     * @param context the context
     * @return the preferences.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns the preference name based on the build brand.
     *
     * @return the preference name.
     */
    public static String getPreferencesName() {
        final String PREFERENCES_NAME;
        // Changing either name leaves existing favorites, history and settings behind in the old
        // file. An unknown brand throws here and so fails every getPreferences call.
        switch (CategoryDefaults.defaultBrand) {
            case KULE:
                PREFERENCES_NAME = "com.example.radyokulesi";
                break;
            case CAT:
                PREFERENCES_NAME = "net.example.aRadioCat";
                break;
            default:
                throw new AssertionError("Unknown brand: " + CategoryDefaults.defaultBrand);
        }
        return PREFERENCES_NAME;
    }

    /**
     * Returns if the given candidate file is writable or not.
     * Adds an error log if it is not writable.
     *
     * @param file The file to check
     * @return True if the file doesn't exist, or file is currently writable. False otherwise
     * @see AppUtils#logError(String)
     */
    private static boolean isChecksumFileWritable(File file) {
        // Only an existing file that cannot be written is refused.
        if (file.exists() && !file.canWrite()) {
            AppUtils.logError("File '" + file.getName() + "' is not writable.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Refreshes the user favorites cache.
     */
    private static void refreshFavoriteStations() {
        //Renew the user favorites cache
        favoriteStations = new ArrayList<>();
        // This iterates favoriteIds directly, so favorites must have been loaded through
        // getFavoritedStationIds first. Ids the repository does not know are skipped, so this list
        // can be shorter than favoriteIds.
        for (Integer favStationId : favoriteIds) {
            Station favoriteStation = DataManager.getStationById(favStationId);
            if (favoriteStation != null) {
                favoriteStations.add(favoriteStation);
            }
        }
        AppUtils.logDebug("Renewed favorite stations array: " + favoriteStations);
    }

    /**
     * Move the favorite station from the given old index into the given new index, and save to storage
     *
     * @param oldIndex the initial index to be moved from
     * @param newIndex the index to be moved to.
     */
    public static void moveFavorite(Context context, int oldIndex, int newIndex) {
        AppUtils.logDebug("moveFavoriteStationToIndex From " + oldIndex + " > " + newIndex + " before: " + favoriteIds);
        // Equal indexes change nothing and skip the save.
        if (oldIndex != newIndex) {
            try {
                // Positions come from the favorite stations list, which skips ids the repository
                // does not know, so they can differ from positions in favoriteIds. Each index is
                // turned into a station id and then located in favoriteIds. Example: favoriteIds
                // [5, 9, 7] with 9 unknown shows [5, 7]; moving 0 to 1 removes 5 and inserts it at
                // the old index of 7, giving [9, 7, 5].
                ArrayList<Station> favStats = getFavoriteStations();
                int oldStationId = favStats.get(oldIndex).getId(); //Fav station at old index
                int newStationId = favStats.get(newIndex).getId(); // Fav station at the new index

                int indexOfSwappedStationOld = favoriteIds.indexOf(oldStationId); //look for the index of this station in favorites
                int indexOfSwappedStationNew = favoriteIds.indexOf(newStationId); //look for the index of this station in favorites
                //Basically you move station from specific index;
                favoriteIds.remove(indexOfSwappedStationOld);
                //And insert into new index. This will create the swapping effect.
                favoriteIds.add(indexOfSwappedStationNew, oldStationId);
                //Save to preferences
                saveFavorites(context);
                // Rebuilds the station list so the next read matches the new id order.
                refreshFavoriteStations();
            } catch (IndexOutOfBoundsException indexOutOfBoundsException) { //Invalid index, log and ignore
                AppUtils.logError("Error while moving favorites: " + indexOutOfBoundsException.getMessage());
                return;
            }
        }
    }

    /**
     * The class for alarm data.
     */
    public static class Alarm {
        /**
         * Fields are set once; this constructor always sets repeating to false.
         */
        final Station station;
        final long time;
        final boolean repeating;

        /**
         * Use this constructor to create an Alarm object.
         *
         * @param station the station
         * @param time    the time represented in milliseconds
         */
        public Alarm(Station station, long time) {
            this.station = station;
            this.time = time;
            this.repeating = false;
        }

        /**
         * Returns the station in this alarm instance.
         *
         * @return the station
         */
        public Station getStation() {
            return this.station;
        }

        /**
         * Returns the time.
         *
         * @return the time
         */
        public long getTime() {
            return this.time;
        }

        /**
         * Returns if this alarm is a repeating one.
         *
         * @return true if repeating
         */
        public boolean isRepeating() {
            return this.repeating;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "[%s: Station: %s (%d) Time: %d]", super.toString(), station.getName(), station.getId(), time);
        }
    }

    public static class ListeningHistoryItem {
        /**
         * These short JSON names are what is stored under "LH"; renaming them breaks reading saved
         * history.
         */
        @SerializedName("t")
        Date timestamp;

        @SerializedName("stid")
        int stationId;

        /**
         * Create an item to add to {@link LocalDataManager#getUserListeningHistory(Context)}
         *
         * @param stationId The listen station.
         * @param timestamp The time of occurrence.
         */
        public ListeningHistoryItem(int stationId, Date timestamp) {
            this.timestamp = timestamp;
            this.stationId = stationId;
        }

        /**
         * Function to get the {@link Station} instance belonging to the item's stationID.
         * Will return null if data is not ready(no stations or could not find this id)
         *
         * @return The station, or null
         */
        public Station getStation() {
            // Returns null before stations load, not only for unknown ids.
            if (DataManager.hasStations()) {
                return DataManager.getStationById(stationId);
            } else {
                return null;
            }
        }

        /**
         * Returns true if the other {@link ListeningHistoryItem} instance is the same station(id) and
         * recorded around or less than 5seconds time interval
         *
         * @param other The other items to compare
         * @return true of exact instance, false otherwise.
         */
        public boolean isDuplicateOf(ListeningHistoryItem other) {
            // Symmetric within 5000 ms either way. The same station at 12000 and 16500 ms differs
            // by 4500, a duplicate; at 17001 it differs by 5001, which is not. Both timestamps
            // must be non-null.
            return other.stationId == stationId && Math.abs(other.timestamp.getTime() - timestamp.getTime()) <= 5000;
        }

        @Override
        public String toString() {
            return "ListeningHistoryItem{" +
                    "#" + stationId +
                    ", " + timestamp +
                    '}';
        }
    }
}
