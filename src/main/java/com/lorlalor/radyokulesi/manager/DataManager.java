/*
 * Holds the app's station catalogue and server-driven settings in static fields. These are filled
 * only through applyInitResponse and read by the static getters. applyInitResponse copies each
 * list and setting from the server response, ranks stations by hit count, re-sorts tags and
 * provinces for non-default locales, clears the genre and province filter caches, and then posts
 * EVENT_INIT_DATA_UPDATED. getStationById returns null until the first full response has been
 * applied, and the lazily filled caches hold only until the next one. Interstitial pacing combines
 * the server interval and mercy period with an in-memory timestamp set by markInterstitialShown.
 */
package com.lorlalor.radyokulesi.manager;

import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lorlalor.radyokulesi.API.InitResponse;
import com.lorlalor.radyokulesi.API.UnchangedInitResponse;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.model.Province;
import com.lorlalor.radyokulesi.model.ProvinceGroup;
import com.lorlalor.radyokulesi.model.Station;
import com.lorlalor.radyokulesi.model.Tag;

import me.xdrop.fuzzywuzzy.FuzzySearch;
import me.xdrop.fuzzywuzzy.model.BoundExtractedResult;
import app.ads.AdmobBannerAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class DataManager {

    /**
     * Filtered station lists keyed by genre id, and below by province id. Each is filled on first
     * request and emptied whenever a full init response is applied, so lists built from a previous
     * catalogue are dropped.
     */
    private static final SparseArray<ArrayList<Station>> stationsByGenreCache = new SparseArray<>();
    private static final SparseArray<ArrayList<Station>> stationsByProvinceCache = new SparseArray<>();
    private static ArrayList<Station> stations;
    private static ArrayList<Tag> tags;
    private static ArrayList<ProvinceGroup> provinceGroups;
    private static HashMap<String, String> serverAdUnits;
    private static HashMap<String, String> launchAlertData;
    private static String storeUrl;
    private static int serverSettingBanners;
    private static boolean detailScreenBannersEnabled;
    private static int inactivityNotificationsEnabled;
    /**
     * Boxed so that null can mean the server sent no override;
     * shouldUseSetActionsForMediaNotification then falls back to the device default.
     */
    private static Boolean playbackNotificationSetActionsOverride;
    /**
     * Server interstitial settings: a non-zero enabled flag, plus the mercy period and interval in
     * seconds. Both are multiplied by 1000 to compare against millisecond times.
     */
    private static int interstitialsEnabledSetting, interstitialMercyPeriod, interstitialInterval;
    private static ArrayList<CharSequence> forbiddenSearchWords;
    /**
     * Epoch milliseconds of the last interstitial. It stays 0 until markInterstitialShown runs, so
     * the first interval check passes.
     */
    private static long lastInterstitialTime = 0;
    /**
     * Init sequence token: FRESH_INSTALL until setSequence replaces it, which applyInitResponse
     * does with each full response.
     */
    private static String sequence = "FRESH_INSTALL";

    private static boolean matchesGenre(final int genre_id, final Station x) {
        return x.hasGenre(genre_id);
    }

    private static boolean matchesProvince(int province_id, Station station) {
        return station.getProvinceId() == province_id;
    }

    /**
     * Orders by hit count, highest first, by comparing the second station against the first.
     */
    private static int compareByHitCount(Station station1, Station station2) {
        return station2.getHitCount().compareTo(station1.getHitCount());
    }

    /**
     * Same ordering as compareByHitCount: highest hit count first.
     */
    private static int compareByHitCountDescending(Station station1, Station station2) {
        return station2.getHitCount().compareTo(station1.getHitCount());
    }

    /**
     * Runs on the background thread started by applyInitResponse. It walks every station once so
     * normalized names are computed before searches read them.
     */
    private static void normalizeStationNames() {
        AppUtils.logDebug("Started station name normalization thread...");
        for (Station station : stations) {
            //this has the side effect of caching the stripped names for future calls
            station.getCachedNormalizedName();
        }
        AppUtils.logDebug("Station name normalization ended.");
    }

    /**
     * Case-insensitive name order, used when re-sorting tags (and, below, provinces) for a
     * non-default locale.
     */
    private static int compareTagsByName(Tag t1, Tag t2) {
        return t1.getName().compareToIgnoreCase(t2.getName());
    }

    private static int compareProvincesByName(Province p1, Province p2) {
        return p1.getName().compareToIgnoreCase(p2.getName());
    }

    /**
     * Decided on each call: a non-null server override wins; otherwise the result is true on
     * Android 10 (API Q) and later, false before. For example, an override of false on an Android
     * 12 device yields false.
     */
    public static boolean shouldUseSetActionsForMediaNotification() {
        boolean shouldUseSetActionsForPlayerNotification;
        boolean hardcodedValueForThisDevice = AppUtils.isSdkAtLeast(Build.VERSION_CODES.Q);

        // a server-provided override takes precedence over the device default
        if (playbackNotificationSetActionsOverride != null) {
            shouldUseSetActionsForPlayerNotification = playbackNotificationSetActionsOverride;
        } else {
            shouldUseSetActionsForPlayerNotification = hardcodedValueForThisDevice;
        }

        AppUtils.logDebug("mediaSessionShouldUseSetActionsForPlayerNotification: hardcodedValueForThisDevice:" + hardcodedValueForThisDevice + " serverOverride:" + playbackNotificationSetActionsOverride + " VERDICT:" + shouldUseSetActionsForPlayerNotification);

        return shouldUseSetActionsForPlayerNotification;
    }


    /**
     * True only when interstitials are enabled, more than interstitialInterval seconds have passed
     * since the last one, and the current station started more than interstitialMercyPeriod
     * seconds ago. Example: with interval 300 and the last one shown 200 s ago, 200000 > 300000 is
     * false, so nothing shows however long the station has played.
     */
    public static boolean mustShowInterstitial(long stationPlayStartedTime) {
        final long now = new Date().getTime();
        final boolean enabled = isInterstitialEnabled();
        // The 1000L makes the multiplication long, so large second values cannot overflow int.
        final boolean intervalExpired = now - lastInterstitialTime > interstitialInterval * 1000L;
        // True when the play start lies before now minus the mercy period, meaning the station has
        // played longer than that period.
        final boolean mercyPeriodPassed = stationPlayStartedTime < now - interstitialMercyPeriod * 1000L;

        AppUtils.logDebug("mustShowInterstitial: " + enabled + " " + intervalExpired + " " + mercyPeriodPassed);

        return enabled && intervalExpired && mercyPeriodPassed;
    }

    public static boolean isInactivityNotificationsEnabled() {
        return inactivityNotificationsEnabled != 0;
    }

    /**
     * An UnchangedInitResponse keeps all current data and only posts the update event. Any other
     * response replaces every list and setting before the caches are reset and the event is
     * posted, so listeners see the new catalogue.
     */
    public static void applyInitResponse(InitResponse initResponse) {
        if (initResponse instanceof UnchangedInitResponse) {
            AppUtils.postMessageEvent("EVENT_INIT_DATA_UPDATED");
            return;
        }

        DataManager.stations = initResponse.getStations();
        DataManager.tags = initResponse.getTags();
        DataManager.provinceGroups = initResponse.getProvinceGroups();
        DataManager.storeUrl = initResponse.getStoreUrl();
        DataManager.serverSettingBanners = initResponse.getServerSettingBanners();

        DataManager.interstitialsEnabledSetting = initResponse.getServerSettingInterstitials();
        DataManager.interstitialInterval = initResponse.getServerSettingInterstitialInterval();
        DataManager.interstitialMercyPeriod = initResponse.getServerSettingInterstitialMercyPeriod();
        // Ad units and launch alert data are read as fields and may be null; getServerAdUnit
        // checks the map for null before using it.
        DataManager.serverAdUnits = initResponse.serverAdUnits;
        DataManager.launchAlertData = initResponse.launchAlertData;

        AppUtils.logDebug("Server ad units set: " + serverAdUnits);

        if (DataManager.launchAlertData != null)
            AppUtils.logDebug("Launch alert data set: " + DataManager.launchAlertData);

        AppUtils.logDebug("Interstitial settings set -- enabled:" + interstitialsEnabledSetting + " interval:" + interstitialInterval + " mercy:" + interstitialMercyPeriod);

        DataManager.inactivityNotificationsEnabled = initResponse.getServerSettingInactivityNotificationsEnabled();
        AppUtils.logDebug("serverSettingInactivityNotificationsEnabled set to " + DataManager.inactivityNotificationsEnabled);
        AppUtils.logDebug("New banner ad type: " + DataManager.serverSettingBanners);

        DataManager.detailScreenBannersEnabled = initResponse.getServerSettingDetailScreenBanners() != 0;
        AppUtils.logDebug("serverSettingDetailScreenBannersEnabled set to " + DataManager.detailScreenBannersEnabled);
        DataManager.playbackNotificationSetActionsOverride = initResponse.getServerSettingPlaybackNotificationSetActionsOverride();
        AppUtils.logDebug("serverSettingPlaybackNotificationSetActionsOverride set to " + DataManager.playbackNotificationSetActionsOverride);

        // The AdMob account owner is handed straight to AdmobBannerAd and not kept here.
        int accountOwner = initResponse.getServerSettingAdmobAccountOwner();
        AppUtils.logDebug("serverSettingAdmobAccountOwner found to be " + accountOwner);
        AdmobBannerAd.setAccountOwner(accountOwner);

        // The shallow clone shares the Station objects. Setting popularity order on it therefore
        // updates the stations in the main list, while that list keeps the server's order.
        ArrayList<Station> stationsCloned = (ArrayList<Station>) stations.clone();
        Collections.sort(stationsCloned, (station1, station2) -> DataManager.compareByHitCountDescending(station1, station2));

        // Popularity order starts at 0 for the most-hit station: hit counts 90, 40 and 75 get
        // orders 0, 2 and 1.
        int stationOrder = 0;
        for (Station s : stationsCloned) {
            s.setPopularityOrder(stationOrder);
            ++stationOrder;
        }

        // Caches are cleared only after the new lists are in place, because they hold filtered
        // lists of the old Station objects. The favourite stations cache in LocalDataManager is
        // cleared too.
        DataManager.sortTagsAndProvincesForLocale();
        DataManager.stationsByGenreCache.clear();
        DataManager.stationsByProvinceCache.clear();
        LocalDataManager.clearFavoriteStationsCache();

        // The sequence is stored before the event is posted, so listeners already read the new
        // value.
        DataManager.setSequence(initResponse.getSequence());
        AppUtils.postMessageEvent("EVENT_INIT_DATA_UPDATED");

        // Name normalization runs off the calling thread after the event is posted, so early
        // readers may meet stations whose names are not yet cached.
        new Thread(() -> DataManager.normalizeStationNames()).start();
    }

    /**
     * Call right after an interstitial is displayed; mustShowInterstitial measures its interval
     * from this timestamp.
     */
    public static void markInterstitialShown() {
        lastInterstitialTime = new Date().getTime();
        AppUtils.logDebug("setLastTimeInterstitialWasShownToNow: " + lastInterstitialTime);
    }

    public static void setSequence(final String newSequence) {
        sequence = newSequence;
        AppUtils.logWarn("Local init sequence set to '" + newSequence + "'.");
    }

    /**
     * Sorts in place, and only when the app locale differs from the default one; otherwise the
     * server's order is kept. Tag lists with fewer than two entries are left alone. Each province
     * group is sorted separately, so provinces never move between groups.
     */
    private static void sortTagsAndProvincesForLocale() {
        if (!AppUtils.getAppLocale().equals(AppUtils.getDefaultLocale())) {
            AppUtils.logDebug("Device locale '" + AppUtils.getLanguage() + "' is different than the default, sorting tag and province lists according to this language...");
            if (DataManager.tags != null && DataManager.tags.size() > 1) {
                Collections.sort(DataManager.tags, (t1, t2) -> DataManager.compareTagsByName(t1, t2));
            }

            if (DataManager.provinceGroups != null && DataManager.provinceGroups.size() > 0) {
                for (ProvinceGroup pg : DataManager.provinceGroups) {
                    Collections.sort(pg.getProvinces(), (p1, p2) -> DataManager.compareProvincesByName(p1, p2));
                }
            }
        } else {
            AppUtils.logDebug("Device locale '" + AppUtils.getLanguage() + "' either equals to tr, or is an unsupported one and defaults to tr. So we dont need to sort tags and provinces.");
        }
    }

    /**
     * False both before any data arrives and when the server sent an empty station list.
     */
    public static boolean hasStations() {
        return DataManager.stations != null && DataManager.stations.size() > 0;
    }

    /**
     * Any non-zero banner setting counts as enabled; getBannerType returns the value itself.
     */
    public static boolean hasBanners() {
        return DataManager.serverSettingBanners != 0;
    }

    /**
     * Detail-screen banners need both the general banner setting and their own flag.
     */
    public static boolean isDetailScreenBannerEnabled() {
        return DataManager.hasBanners() && detailScreenBannersEnabled;
    }

    public static int getBannerType() {
        return DataManager.serverSettingBanners;
    }

    public static HashMap<String, String> getLaunchAlertData() {
        return launchAlertData;
    }

    public static String getSequence() {
        return sequence;
    }

    public static ArrayList<ProvinceGroup> getProvinceGroups() {
        return DataManager.provinceGroups;
    }

    /**
     * Linear scan through every group. Returns the first province with the id, or null when none
     * matches.
     */
    public static Province getProvinceById(final int id) {
        for (ProvinceGroup pg : DataManager.provinceGroups) {
            for (Province p : pg.getProvinces()) {
                if (p.getId() == id) {
                    return p;
                }
            }
        }
        return null;
    }


    /**
     * Returns null when no ad unit map has been received yet or when the key is absent.
     */
    public static String getServerAdUnit(String key) {
        return DataManager.serverAdUnits != null ? DataManager.serverAdUnits.get(key) : null;
    }

    /**
     * Filters the whole list and takes the first match, so with duplicate ids the earliest station
     * in list order wins. Returns null when no station matches, or before data is loaded after
     * reporting a soft failure.
     */
    public static Station getStationById(final int id) {
        final ArrayList<Station> allStations = DataManager.getStations();
        if (allStations == null) {
            AppUtils.reportSoftFail("getStationWithId called before station data is ready.");
            return null;
        }

        ArrayList<Station> matchingStations = AppUtils.filter(allStations, s -> matchesStationId(id, s));
        return matchingStations.size() > 0 ? matchingStations.get(0) : null;
    }

    private static boolean matchesStationId(final int stationId, final Station s) {
        return s.getId() == stationId;
    }

    public static ArrayList<Station> getStations() {
        return DataManager.stations;
    }

    /**
     * Filters once per genre id and caches the result. An empty result is also cached, since it is
     * a non-null list, so repeated misses are not refiltered.
     */
    public static ArrayList<Station> getStationsByGenre(final int genre_id) {
        final SparseArray<ArrayList<Station>> cache = stationsByGenreCache;
        final boolean needsCaching = cache.get(genre_id) == null;

        if (needsCaching) {
            cache.put(genre_id, AppUtils.filter(getStations(), (Station x) -> matchesGenre(genre_id, x)));
        }
        return cache.get(genre_id);
    }

    /**
     * Same lazy per-id caching as getStationsByGenre, keyed by province id.
     */
    public static ArrayList<Station> getStationsByProvince(final int province_id) {
        final SparseArray<ArrayList<Station>> cache = stationsByProvinceCache;
        final boolean needsCaching = cache.get(province_id) == null;

        if (needsCaching) {
            cache.put(province_id, AppUtils.filter(getStations(), (Station x) -> matchesProvince(province_id, x)));
        }
        return cache.get(province_id);
    }

    /**
     * Fuzzy-matches the query against stations' normalized names, searching searchBase when given
     * and all stations otherwise. Returns at most resultLimit matches, best score first. Returns
     * null for a null or empty query, or for one that exactly equals a blocked word.
     */
    public static ArrayList<BoundExtractedResult<Station>> searchStations(CharSequence query, int resultLimit, ArrayList<Station> searchBase) {
        // The blocked-word list is built on the first call and reused afterwards.
        if (DataManager.forbiddenSearchWords == null)
            Collections.addAll(DataManager.forbiddenSearchWords = new ArrayList<>(), "göt", "pkk", "fetö", "feto", "sikis", "fethullah", "fetullah", "sikiş", "sex", "porno", "porn", "yarak", "yarrak", "amcık", "orospu");

        // The blocked check compares the whole query string exactly, so a blocked word inside a
        // longer query, or in other letter case, is not rejected.
        if (query == null || TextUtils.isEmpty(query) || forbiddenSearchWords.contains(query.toString())) {
            return null;
        }

        AppUtils.logDebug("getStationsMatchingSearchQuery filtering results for " + query + "...");
        // Copies the base list, so sorting by hit count never reorders the caller's list or the
        // shared station list.
        ArrayList<Station> stationsWithHitCountOrder = new ArrayList<>((searchBase != null) ? searchBase : DataManager.getStations());
        Collections.sort(stationsWithHitCountOrder, (station1, station2) -> DataManager.compareByHitCount(station1, station2));

        // The query is lowercased and stripped of diacritics to match the normalized names. The
        // cutoff of 50 keeps only matches scoring at least 50 out of 100, sorted by score, and
        // candidates enter the matcher in hit-count order.
        ArrayList<BoundExtractedResult<Station>> results = (ArrayList<BoundExtractedResult<Station>>) FuzzySearch.extractSorted(AppUtils.stripDiacritics(query.toString().toLowerCase()), stationsWithHitCountOrder, Station::getCachedNormalizedName, 50);

        // Trimming copies the sublist into a new list: with resultLimit 1 and five matches, only
        // the best match is returned.
        return results.size() > resultLimit ? new ArrayList<>(results.subList(0, resultLimit)) : results;
    }

    public static String getStoreUrl() {
        return DataManager.storeUrl;
    }

    /**
     * Linear scan returning the first tag with the id, or null.
     */
    public static Tag getTagById(final int id) {
        for (Tag t : DataManager.tags) {
            if (t.getId() == id) {
                return t;
            }
        }
        return null;
    }

    public static ArrayList<Tag> getTags() {
        return DataManager.tags;
    }

    /**
     * Any non-zero server setting counts as enabled.
     */
    public static boolean isInterstitialEnabled() {
        return interstitialsEnabledSetting != 0;
    }

}
