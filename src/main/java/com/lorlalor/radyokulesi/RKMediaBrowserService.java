/*
 * Exposes the app's stations to media browser clients as a tree: a root of four browsable
 * categories, genre nodes keyed by a tag prefix, and playable station items keyed by station id.
 * onCreate loads station data on a cold start, builds the category list, sets the session token
 * and subscribes to EventBus. onLoadChildren and onSearch then read that state, and onEvent tells
 * clients to refresh. Every station list turned into items also replaces a static cache of the
 * stations behind the last list. That cache outlives the service instance until onDestroy clears
 * it.
 */
package com.lorlalor.radyokulesi;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.utils.MediaConstants;

import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.EventMessage;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.MediaSessionManager;
import com.lorlalor.radyokulesi.manager.RKApplication;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.model.Station;
import com.lorlalor.radyokulesi.model.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import me.xdrop.fuzzywuzzy.model.BoundExtractedResult;

import net.bluespiresoftware.aRadioCat.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The categories field stays null until onCreate builds it, and both buildCategoryItems and the
 * category scan in onLoadChildren read it.
 */
public class RKMediaBrowserService extends MediaBrowserServiceCompat {
    // Stations behind the most recently built list of station media items
    private static ArrayList<Station> cachedStations = null;
    /**
     * Root categories in display order, in a fixed-size list built once per instance in onCreate.
     */
    private List<MediaCategory> categories;

    /**
     * Browsable node with a loader that runs when its children are requested; its mediaId is the
     * key onLoadChildren matches against.
     */
    static class MediaCategory {
        final String mediaId;
        final String title;
        String subtitle = null;
        String description = null;
        /**
         * When set, this takes precedence over iconBitmap in toMediaItem.
         */
        Integer iconResId = null;
        Bitmap iconBitmap = null;
        final Bundle extras;
        private final Callable<List<MediaBrowserCompat.MediaItem>> childrenLoader;

        /**
         * Resource-icon variant that delegates to the private constructor and then records the
         * icon id.
         */
        public MediaCategory(String mediaId, String title, Integer iconResId, Bundle extras, Callable<List<MediaBrowserCompat.MediaItem>> childrenLoader) {
            this(mediaId, title, extras, childrenLoader);
            this.iconResId = iconResId;
        }

        /**
         * Runs the loader on every call, with no caching; any Exception is logged and turned into
         * an empty list, so callers get a list instead of an exception.
         */
        public List<MediaBrowserCompat.MediaItem> loadChildItems() {
            try {
                return this.childrenLoader.call();
            } catch (Exception e) {
                RKMediaBrowserService.logService("getChildItems: ERROR: " + e.getMessage(), true);
                e.printStackTrace();
                return Collections.emptyList();
            }
        }

        public MediaBrowserCompat.MediaItem toMediaItem(Resources resources) {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder().setMediaId(this.mediaId).setTitle(this.title).setSubtitle(this.subtitle).setDescription(this.description);
            // A non-null iconResId is decoded into a new bitmap on every call; otherwise
            // iconBitmap is used, which may be null.
            MediaDescriptionCompat mediaDescription = builder.setIconBitmap(this.iconResId != null ? BitmapFactory.decodeResource(resources, this.iconResId) : this.iconBitmap).setExtras(this.extras).build();
            // Categories are always browsable and never playable, so clients ask for their
            // children instead of playing them.
            return new MediaBrowserCompat.MediaItem(mediaDescription, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
        }

        /**
         * Leaves subtitle, description and both icon fields at their defaults.
         */
        private MediaCategory(String mediaId, String title, Bundle extras, Callable<List<MediaBrowserCompat.MediaItem>> childrenLoader) {
            this.mediaId = mediaId;
            this.title = title;
            this.extras = extras;
            this.childrenLoader = childrenLoader;
        }
    }

    /**
     * Genre node whose children are loaded by id through loadTagStations, because the tag-prefix
     * branch in onLoadChildren is checked before the category lookup.
     */
    static class TagCategory extends MediaCategory {
        /**
         * Colors cycle by index, so tags past the fifth reuse them.
         */
        private static final int[] tagColors = {-23296, -12874226, -3930273, -5588225, -6699491};
        public static String tagPrefix = "TAG_";
        final Tag tag;

        @Override // com.lorlalor.radyokulesi.RKMediaBrowserService.MediaCategory
        public List<MediaBrowserCompat.MediaItem> loadChildItems() {
            throw new AssertionError("We don't use getChildItems for Tags. This method should not be called. Use getChildItemsForTagId instead.");
        }

        /**
         * Passes a null loader, since this node's children come from loadTagStations.
         */
        public TagCategory(Context context, Tag tag, int index) {
            super(tagMediaId(tag), tag.getName(), null, null, null);
            // The icon is a one-pixel solid-color bitmap; index 7 picks 7 % 5 = 2, the third
            // color.
            this.iconBitmap = createColorBitmap(1, 1, tagColors[index % tagColors.length]);
            this.tag = tag;
            // A count of 0 or 1 takes the singular suffix and larger counts take the plural, so a
            // count of 3 yields 3, a space, then the plural suffix.
            String tagSuffix = context.getString(tag.getCount() <= 1 ? R.string.grouping_list_station_count_suffix : R.string.grouping_list_station_count_suffix_plural);
            this.subtitle = tag.getCount() + " " + tagSuffix;
        }

        /**
         * Fills the whole bitmap with one ARGB color by drawing a rectangle across it.
         */
        public static Bitmap createColorBitmap(int width, int height, int color) {
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint();
            paint.setColor(color);
            canvas.drawRect(0.0f, 0.0f, width, height, paint);
            return bmp;
        }

        /**
         * Maps a tag media id back to its genre's stations; the id must have the form built by
         * tagMediaId.
         */
        public static ArrayList<Station> loadTagStations(String mediaId) {
            int tagId = parseTagId(mediaId);
            return DataManager.getStationsByGenre(tagId);
        }

        /**
         * Tag id 12 becomes TAG_12, which differs from the root and category ids because those
         * carry other prefixes.
         */
        private static String tagMediaId(Tag tag) {
            return tagPrefix + tag.getId();
        }

        private static int parseTagId(String mediaId) {
            // Removes every occurrence of the prefix and parses the rest: TAG_12 gives 12, and a
            // non-integer remainder throws NumberFormatException.
            return Integer.parseInt(mediaId.replace(tagPrefix, ""));
        }
    }

    /**
     * A null favorites list yields an empty list and leaves the station cache untouched; otherwise
     * the favorites become the cache.
     */
    private static List<MediaBrowserCompat.MediaItem> loadFavorites() throws Exception {
        ArrayList<Station> favorites = LocalDataManager.getFavoriteStations();
        return favorites == null ? Collections.emptyList() : toMediaItems(favorites);
    }

    /**
     * The listening history replaces the station cache through toMediaItems.
     */
    private List<MediaBrowserCompat.MediaItem> loadRecents() throws Exception {
        return toMediaItems(LocalDataManager.getUserListeningHistoryStations(getApplicationContext(), true));
    }

    private static int compareByHitCount(Station station, Station other) {
        // The arguments are reversed so higher hit counts sort first: a station with 5 against
        // another with 9 returns a positive value, placing the 5 after the 9.
        return other.getHitCount().compareTo(station.getHitCount());
    }

    private static List<MediaBrowserCompat.MediaItem> loadPopular() throws Exception {
        // Sorts a copy, so the list held by DataManager keeps its order.
        ArrayList<Station> stations = new ArrayList<>(DataManager.getStations());
        Collections.sort(stations, (station, other) -> compareByHitCount(station, other));
        // Keeps at most the top 40, so 25 stations keep all 25 and 100 keep the first 40; the
        // slice is copied because toMediaItems takes an ArrayList and caches it.
        ArrayList<Station> topStations = new ArrayList<>(stations.subList(0, Math.min(stations.size(), 40)));
        return toMediaItems(topStations);
    }

    /**
     * Builds one browsable node per tag without calling toMediaItems, so browsing the genre list
     * leaves the station cache unchanged.
     */
    private List<MediaBrowserCompat.MediaItem> loadGenres() throws Exception {
        List<MediaBrowserCompat.MediaItem> results = new ArrayList<>();
        Resources res = getResources();
        // Position in the tag list, used only to pick each node's color.
        int counter = 0;
        for (Tag tag : DataManager.getTags()) {
            results.add(new TagCategory(this, tag, counter).toMediaItem(res));
            counter++;
        }
        return results;
    }

    /**
     * Playable item whose media id is the station id as decimal text, with the station's genres as
     * the subtitle.
     */
    private static MediaBrowserCompat.MediaItem toMediaItem(Station station) {
        return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(String.valueOf(station.getId())).setTitle(station.getName()).setSubtitle(station.makeSimpleGenresText()).setExtras(null).build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Every call replaces the static cache with this same list object, so the stations behind the
     * most recent list sent to a client, search results included, are what getCachedStations
     * returns.
     */
    private static ArrayList<MediaBrowserCompat.MediaItem> toMediaItems(ArrayList<Station> stations) {
        cachedStations = stations;
        AppUtils.logDebug("[NextPrev] makeMediaItemsAndActivateMediaBrowserStationList is set to: " + cachedStations.size() + " stations: " + cachedStations);
        ArrayList<MediaBrowserCompat.MediaItem> results = new ArrayList<>();
        Iterator<Station> it = stations.iterator();
        while (it.hasNext()) {
            Station s = it.next();
            results.add(toMediaItem(s));
        }
        return results;
    }

    /**
     * Root children: one browsable item per category, in the order of the categories list.
     */
    private ArrayList<MediaBrowserCompat.MediaItem> buildCategoryItems() {
        Resources res = getResources();
        ArrayList<MediaBrowserCompat.MediaItem> childItems = new ArrayList<>();
        for (MediaCategory category : this.categories) {
            childItems.add(category.toMediaItem(res));
        }
        return childItems;
    }

    public static void log(String message) {
        logService(message, false);
    }

    /**
     * Prefixes every message with the service tag and sends it to the error log or the debug log
     * according to isError.
     */
    public static void logService(String message, boolean isError) {
        String fullMessage = "[MediaBrowserService] " + message;
        if (isError) {
            AppUtils.logError(fullMessage);
        } else {
            AppUtils.logDebug(fullMessage);
        }
    }

    /**
     * The cache is static and shared by all instances, so it persists until it is cleared here or
     * replaced by toMediaItems.
     */
    public static void clearCachedStations() {
        cachedStations = null;
    }

    public static ArrayList<Station> getCachedStations() {
        return cachedStations;
    }

    /**
     * Accepts every caller; the root hints choose among three roots, and each choice is recorded
     * as an analytics event.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        log("onGetRoot called. Caller: " + clientPackageName + "; uid: " + clientUid + "; rootHints: " + rootHints + " [[[ stationDataIsReady: " + DataManager.hasStations() + " ]]]");
        // Recent is tested before suggested, so hints with both flags set get the recents root;
        // those two roots carry no extras, so search is not advertised on them.
        if (rootHints != null) {
            if (rootHints.getBoolean("android.service.media.extra.RECENT", false)) {
                log("onGetRoot: EXTRA_RECENT is true!");
                AppUtils.sendAnalyticsEvent(this, "MediaBrowserService_GetRoot", new String[]{"clientPackageName", "rootType", "result"}, new String[]{clientPackageName, "RECENT", "ALLOWED"});
                return new BrowserRoot("MediaBrowserServiceElement.ROOTRECENTS", null);
            } else if (rootHints.getBoolean("android.service.media.extra.SUGGESTED", false)) {
                log("onGetRoot: EXTRA_SUGGESTED is true!");
                AppUtils.sendAnalyticsEvent(this, "MediaBrowserService_GetRoot", new String[]{"clientPackageName", "rootType", "result"}, new String[]{clientPackageName, "SUGGESTED", "ALLOWED"});
                return new BrowserRoot("MediaBrowserServiceElement.ROOTSUGGESTED", null);
            }
        }
        AppUtils.sendAnalyticsEvent(this, "MediaBrowserService_GetRoot", new String[]{"clientPackageName", "rootType", "result"}, new String[]{clientPackageName, "FULL_ROOT", "ALLOWED"});
        Bundle extras = new Bundle();
        // Advertising search on the full root is what lets clients send queries to onSearch.
        extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
        return new BrowserRoot("MediaBrowserServiceElement.ROOT", extras);
    }

    /**
     * Dispatches on parentMediaId and sends exactly one result per call, testing the three roots
     * first, then any TAG_ id, then the categories.
     */
    @Override
    public void onLoadChildren(String parentMediaId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> childItems;
        log("onLoadChildren: " + parentMediaId);
        if (parentMediaId.equals("MediaBrowserServiceElement.ROOT")) {
            // Without station data the root is sent empty instead of listing the categories.
            childItems = DataManager.hasStations() ? buildCategoryItems() : new ArrayList<>();
        } else if (parentMediaId.equals("MediaBrowserServiceElement.ROOTRECENTS")) {
            logService("onLoadChildren: RECENTS CALL! Returning UserListeningHistoryStations", true);
            // The recents and suggested roots both list the listening history, which also becomes
            // the station cache.
            childItems = toMediaItems(LocalDataManager.getUserListeningHistoryStations(getApplicationContext(), true));
        } else if (parentMediaId.equals("MediaBrowserServiceElement.ROOTSUGGESTED")) {
            logService("onLoadChildren: SUGGESTED CALL! Returning UserListeningHistoryStations", true);
            childItems = toMediaItems(LocalDataManager.getUserListeningHistoryStations(getApplicationContext(), true));
        } else if (parentMediaId.startsWith(TagCategory.tagPrefix)) {
            log("onLoadChildren: THIS IS A TAG! " + parentMediaId);
            // The genre's stations are sent and also become the station cache.
            childItems = toMediaItems(TagCategory.loadTagStations(parentMediaId));
        } else {
            // Stays null when no category id matches, and null is then what sendResult receives.
            childItems = null;
            Iterator<MediaCategory> it = this.categories.iterator();
            // Linear scan that stops at the first category whose mediaId equals parentMediaId.
            loop0: while (true) {
                if (it.hasNext()) {
                    MediaCategory category = it.next();
                    if (category.mediaId.equals(parentMediaId)) {
                        try {
                            childItems = category.loadChildItems();
                            break loop0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    break;
                }
            }
        }
        result.sendResult(childItems);
    }

    @Override
    public void onSearch(String query, Bundle extras, Result<List<MediaBrowserCompat.MediaItem>> result) {
        logService("RKMediaBrowserService.onSearch: Called with query: '" + query + "' withExtras: " + extras, false);
        if (DataManager.hasStations()) {
            ArrayList<BoundExtractedResult<Station>> results = DataManager.searchStations(query, 10, null);
            if (results != null) {
                ArrayList<Station> stations = new ArrayList<>();
                Iterator<BoundExtractedResult<Station>> it = results.iterator();
                while (it.hasNext()) {
                    BoundExtractedResult<Station> match = it.next();
                    // Only the matched station is kept; match scores are dropped.
                    stations.add(match.getReferent());
                }
                // Search results also replace the station cache.
                result.sendResult(toMediaItems(stations));
                AppUtils.sendAnalyticsEvent(this, "External_Search", new String[]{"source", "query", "result"}, new String[]{"RKMediaBrowserService.onSearch", query, "Queried-FoundResults"});
                // Returning here keeps super.onSearch from being called after the result was already
                // sent.
                return;
            }
            AppUtils.sendAnalyticsEvent(this, "External_Search", new String[]{"source", "query", "result"}, new String[]{"RKMediaBrowserService.onSearch", query, "Queried-NoResults"});
        } else {
            AppUtils.sendAnalyticsEvent(this, "External_Search", new String[]{"source", "query", "result"}, new String[]{"RKMediaBrowserService.onSearch", query, "Ignored-NoStationData"});
        }
        // Reached when there is no station data or searchStations returned null, and the base
        // class handles the result.
        super.onSearch(query, extras, result);
    }

    @Override
    public void onCreate() {
        log("onCreate started " + this);
        super.onCreate();
        if (!DataManager.hasStations()) {
            log("[COLDSTART]: onCreate: Service started without init data in place, will try to load it from disk.");
            // Triggers the application launch path only if it has not run yet; if it already ran
            // and data is still missing, nothing is retried.
            if (!SessionManager.isLaunched()) {
                log("[COLDSTART]: onCreate: Triggering onApplicationLaunch...");
                // Prefers the application's stored context and falls back to this service's
                // application context.
                Context appContext = RKApplication.getAppContext();
                if (appContext == null) {
                    appContext = getApplicationContext();
                }
                if (appContext == null) {
                    AppUtils.logError("[COLDSTART] onCreate: appContext is null, will not trigger onApplicationLaunch. Service will not be started.");
                    // Returning here leaves the categories, session token and EventBus
                    // subscription unset for this instance.
                    return;
                } else {
                    SessionManager.onApplicationLaunch(appContext, "RKMediaBrowserService");
                }
            } else {
                log("[COLDSTART]: onApplicationLaunch was already finished before Service was started, but still no init data in place. This is weird..");
            }
            // Rechecks after the launch attempt only to log the outcome; the setup below runs
            // whether or not data is present.
            if (DataManager.hasStations()) {
                log("[COLDSTART]: onApplicationLaunch triggered, and init data was loaded from disk. MediaBrowserService cold start is successful.");
            } else {
                logService("[COLDSTART]: Init data was not found on disk during onApplicationLaunch. MediaBrowserService cold start has failed. Probably the app was never launched before, or got its local data erased by user.", true);
            }
        }
        Bundle tagsExtras = new Bundle();
        // Asks clients to show the genre nodes as category list items.
        tagsExtras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_CATEGORY_LIST_ITEM);
        // Built after super.onCreate because getString needs the service's resources, and list
        // order sets the root order. The recents and genres loaders call instance methods, so they
        // hold this instance.
        this.categories = Arrays.asList(
                new MediaCategory("MediaBrowserServiceCategory.FAVORITES", getString(R.string.category_title_favorilerim), Integer.valueOf(R.drawable.ic_favorite_24dp), null, () -> loadFavorites()),
                new MediaCategory("MediaBrowserServiceCategory.RECENTS", getString(R.string.recently_played), Integer.valueOf(R.drawable.ic_history_24dp), null, () -> loadRecents()),
                new MediaCategory("MediaBrowserServiceCategory.POPULAR", getString(R.string.populer), Integer.valueOf(R.drawable.populer_24dp), null, () -> loadPopular()),
                new MediaCategory("MediaBrowserServiceCategory.GENRES", getString(R.string.category_title_kategoriler), Integer.valueOf(R.drawable.ic_categories_24dp), tagsExtras, () -> loadGenres()));
        // The browser base class needs a session token to hand to connecting clients; it is taken
        // from the media session requested for this class.
        setSessionToken(MediaSessionManager.getMediaSessionToken(getApplicationContext(), getClass()));
        // Registering makes onEvent receive posted EventMessage objects until onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        log("onCreate: Finished. MediaSession token is set: " + getSessionToken());
    }

    @Override
    public void onDestroy() {
        log("onDestroy " + this);
        // Paired with the register(this) call in onCreate.
        EventBus.getDefault().unregister(this);
        // Releases the media session that was requested for this class in onCreate.
        MediaSessionManager.releaseMediaSession(getClass());
        // The cache is static, so it is cleared here instead of outliving the instance.
        clearCachedStations();
        super.onDestroy();
    }

    /**
     * Turns app events into child-refresh notifications; messages other than the two handled here
     * are ignored.
     */
    @Subscribe
    public void onEvent(EventMessage event) {
        if (event.getMessage().equals("EVENT_INIT_DATA_UPDATED")) {
            // New init data refreshes the root, recents and favorites; popular and genres are not
            // notified.
            notifyChildrenChanged("MediaBrowserServiceElement.ROOT");
            notifyChildrenChanged("MediaBrowserServiceCategory.RECENTS");
            notifyChildrenChanged("MediaBrowserServiceCategory.FAVORITES");
            log("Got EVENT_INIT_DATA_UPDATED");
        } else if (event.getMessage().equals("EVENT_FAVORITES_EDITED")) {
            // A favorites edit changes only the favorites list.
            notifyChildrenChanged("MediaBrowserServiceCategory.FAVORITES");
            log("Got EVENT_FAVORITES_EDITED");
        }
    }
}
