/*
 * Connects MediaBrowserCompat clients to RKMediaBrowserService instances built in the test and
 * bound through Robolectric. It checks which root the hints select, the category, genre, popular
 * and recents children, search, and playback sent through the media session's callback binder. The
 * first test subscribes to the root before launch and expects one empty load, then a reload with
 * the four categories once launch brings the data. The children and search helpers idle for 100 ms
 * and return whatever their callbacks collected, so their results depend on callbacks arriving
 * within that time.
 */
package com.lorlalor.radyokulesi.browser;

import android.content.ComponentName;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.lorlalor.radyokulesi.AppTestBase;
import com.lorlalor.radyokulesi.RKMediaBrowserService;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.MediaSessionManager;
import com.lorlalor.radyokulesi.manager.PlayerController;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A car's media browser client connecting to RKMediaBrowserService, created from the manifest as
 * Android creates it, and its transport controls reaching MediaSessionManager's session.
 * Methods run by name: the first one starts the service before the app has any data.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaBrowserTest extends AppTestBase {

    /**
     * The root id given for default hints, and the four category ids in the order the root must
     * list them.
     */
    private static final String ROOT = "MediaBrowserServiceElement.ROOT";
    private static final List<String> CATEGORIES = Arrays.asList("MediaBrowserServiceCategory.FAVORITES",
            "MediaBrowserServiceCategory.RECENTS", "MediaBrowserServiceCategory.POPULAR", "MediaBrowserServiceCategory.GENRES");

    @Test
    public void beforeInitDataTheRootIsEmptyAndFillsWhenDataArrives() {
        MediaBrowserCompat browser = connect(null);
        List<List<String>> rootLoads = new ArrayList<>();
        browser.subscribe(ROOT, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                rootLoads.add(ids(children));
            }
        });
        idle(100);
        // Before launch the root must load exactly once with no children, and a search must end in
        // onError.
        assertEquals(Arrays.asList(Arrays.asList()), rootLoads);
        boolean[] searchFailed = {false};
        browser.search("rock", null, new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onError(String query, Bundle extras) {
                searchFailed[0] = true;
            }
        });
        idle(100);
        assertTrue(searchFailed[0]);

        launch();
        // The subscription is still open, so launch must trigger a new root load; only its last
        // load is checked against the categories.
        assertEquals(CATEGORIES, rootLoads.get(rootLoads.size() - 1));
    }

    @Test
    public void carBrowsesSearchesAndPlays() throws Exception {
        launch();
        MediaBrowserCompat browser = connect(null);
        // Default hints get the plain root, and its extras must advertise search support.
        assertEquals(ROOT, browser.getRoot());
        assertTrue(browser.getExtras().getBoolean("android.media.browse.SEARCH_SUPPORTED"));

        List<MediaBrowserCompat.MediaItem> categories = children(browser, ROOT);
        assertEquals(CATEGORIES, ids(categories));
        // Categories must be browsable and carry an icon bitmap.
        assertTrue(categories.get(0).isBrowsable());
        assertNotNull(categories.get(0).getDescription().getIconBitmap());
        List<MediaBrowserCompat.MediaItem> genres = children(browser, "MediaBrowserServiceCategory.GENRES");
        // Genres come back in this alphabetical order. The sixth, Rock, holds two stations, and a
        // search for rock must match only Kule Rock.
        assertEquals(Arrays.asList("Classical", "Folk", "Jazz", "News", "Pop", "Rock"), titles(genres));
        assertEquals(Arrays.asList("Kule Rock", "Şehir Radyo"), titles(children(browser, genres.get(5).getMediaId())));
        assertEquals(Arrays.asList("Kule Rock"), titles(search(browser, "rock")));

        // The car's requests go straight into the session's callback binder with a package name,
        // pid 0 and this process's uid. Media id "3" must play station 3, and a search for haber
        // must play station 5.
        sessionCallback().onPlayFromMediaId("com.example.car", 0, Process.myUid(), "3", null);
        idle(100);
        assertPlaying(3);
        sessionCallback().onPlayFromSearch("com.example.car", 0, Process.myUid(), "haber", null);
        idle(100);
        assertPlaying(5);
    }

    @Test
    public void hintsPickRecentsOrSuggestedRootAndPopularGoesByHits() throws Exception {
        launch();
        // After station 4 is added to the listening history, hints with both RECENT and SUGGESTED
        // must get the recents root. That root turns search support off and lists only Klasik
        // Dalga, so RECENT wins when both are set.
        LocalDataManager.addToUserListeningHistory(app, DataManager.getStationById(4), new Date());
        Bundle recent = new Bundle();
        recent.putBoolean("android.service.media.extra.RECENT", true);
        recent.putBoolean("android.service.media.extra.SUGGESTED", true);
        MediaBrowserCompat recents = connect(recent);
        assertEquals("MediaBrowserServiceElement.ROOTRECENTS", recents.getRoot());
        assertFalse(recents.getExtras().getBoolean("android.media.browse.SEARCH_SUPPORTED"));
        assertEquals(Arrays.asList("Klasik Dalga"), titles(children(recents, recents.getRoot())));

        Bundle suggested = new Bundle();
        // SUGGESTED alone gets the suggested root, which lists the same single station.
        suggested.putBoolean("android.service.media.extra.SUGGESTED", true);
        MediaBrowserCompat suggestions = connect(suggested);
        assertEquals("MediaBrowserServiceElement.ROOTSUGGESTED", suggestions.getRoot());
        assertEquals(Arrays.asList("Klasik Dalga"), titles(children(suggestions, suggestions.getRoot())));

        // Popular must list all seven stations in exactly this order, and an unknown tag id must
        // give an empty list.
        assertEquals(Arrays.asList("Deniz FM", "Haber Hattı", "Kule Rock", "Anadolu Türkü", "Gece Caz", "Klasik Dalga", "Şehir Radyo"),
                titles(children(suggestions, "MediaBrowserServiceCategory.POPULAR")));
        assertEquals(Arrays.asList(), titles(children(suggestions, "TAG_99")));
    }

    /** The system binds a client to the service the manifest declares and passes its root hints. */
    private MediaBrowserCompat connect(Bundle rootHints) {
        // Each call builds a new service instance and registers its binder for the component, so
        // the new client binds to that instance. The client must be connected after 100 ms of
        // idling.
        RKMediaBrowserService service = Robolectric.buildService(RKMediaBrowserService.class).create().get();
        ComponentName name = new ComponentName(app, RKMediaBrowserService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent("android.media.browse.MediaBrowserService")));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), rootHints);
        browser.connect();
        idle(100);
        assertTrue(browser.isConnected());
        return browser;
    }

    private static List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId) {
        // Collects every onChildrenLoaded call within 100 ms, then unsubscribes so later loads of
        // the same parent can't add to a list already returned.
        List<MediaBrowserCompat.MediaItem> loaded = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                loaded.addAll(children);
            }
        });
        idle(100);
        browser.unsubscribe(parentId);
        return loaded;
    }

    private static List<MediaBrowserCompat.MediaItem> search(MediaBrowserCompat browser, String query) {
        // Only onSearchResult is handled, so an error leaves the returned list empty.
        List<MediaBrowserCompat.MediaItem> found = new ArrayList<>();
        browser.search(query, null, new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onSearchResult(String q, Bundle extras, List<MediaBrowserCompat.MediaItem> items) {
                found.addAll(items);
            }
        });
        idle(100);
        return found;
    }

    /**
     * What the system calls on the app's media session when a controller (the car) sends a
     * transport control; Robolectric's session service does not forward them itself.
     */
    private static ISessionCallback sessionCallback() {
        // Reads MediaSessionManager's static mediaSession, then the framework MediaSession's
        // private mCbStub binder, by reflection. The session must already exist, which the launch
        // at the start of the test ensures.
        MediaSessionCompat session = ReflectionHelpers.getStaticField(MediaSessionManager.class, "mediaSession");
        return ReflectionHelpers.getField((MediaSession) session.getMediaSession(), "mCbStub");
    }

    private static List<String> ids(List<MediaBrowserCompat.MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) ids.add(item.getMediaId());
        return ids;
    }

    private static List<String> titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        // String.valueOf turns a null title into "null" instead of throwing.
        for (MediaBrowserCompat.MediaItem item : items) titles.add(String.valueOf(item.getDescription().getTitle()));
        return titles;
    }
}
