/*
 * Drives the main activity under Robolectric through launch, tab switching, favourites, sorting,
 * toolbar search and the random scan, checking what the lists, toolbar and player show after each
 * step. Static helpers turn each user step into view calls, such as finding a view by type,
 * tapping, pressing back or reading visible rows, and follow each with an idle wait so posted work
 * runs before the assertions. Favourites and the started-service queue persist between steps;
 * start clears the first and drains the second. The @After hook tears down any controller a test
 * left alive.
 */
package com.lorlalor.radyokulesi.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.ui.adapter.StationListAdapter;

import com.lorlalor.radyokulesi.AppTestBase;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.PlayerController;
import com.lorlalor.radyokulesi.manager.PlayerService;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.model.Station;
import com.lorlalor.radyokulesi.view.CategoryTabLayout;
import com.mobeta.android.dslv.DragSortListView;

import net.bluespiresoftware.aRadioCat.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, from the launcher intent on the server replacement's data (stubs/server/data). */
public class MainScreenTest extends AppTestBase {

    /** The server's order, which the app shows as its name order. */
    static final List<String> SERVER_ORDER = Arrays.asList("Deniz FM", "Kule Rock", "Gece Caz",
            "Klasik Dalga", "Haber Hattı", "Anadolu Türkü", "Şehir Radyo");
    /**
     * The order the sort item switches to, which the test further down checks along with the "2."
     * rank label of the second station.
     */
    static final List<String> POPULARITY_ORDER = Arrays.asList("Deniz FM", "Haber Hattı", "Kule Rock",
            "Anadolu Türkü", "Gece Caz", "Klasik Dalga", "Şehir Radyo");

    /**
     * The live activity's controller; null before launch or after a test has destroyed the screen
     * itself, so finish does not run the lifecycle twice.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void finish() {
        // Takes the activity through pause, stop and destroy so the next test does not start with
        // this screen still alive.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Launches with no favourites left from an earlier test of this JVM. */
    private MainActivity start() {
        // Copies the ids first, so removing favourites does not change the collection being
        // iterated if the store returns its own set.
        for (Integer id : new ArrayList<>(LocalDataManager.getFavoritedStationIds(app)))
            LocalDataManager.removeFavorite(app, id);
        controller = launch();
        // Drains start intents sent during launch, so a test's first playRequests call counts only
        // what its own steps caused.
        playRequests();
        return controller.get();
    }

    // region helpers shared with DrawerAndIntentsTest

    /** How many times PlayerController asked PlayerService to start playing since the last call. */
    static int playRequests() {
        // Each getNextStartedService call removes one intent from the queue, so intents that are
        // not counted are still consumed; a queue of PlayerService with the extra true,
        // PlayerService with it false, and some other service gives 1 and leaves the queue empty.
        int n = 0;
        Intent i;
        while ((i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (PlayerService.class.getName().equals(i.getComponent().getClassName())
                    && i.getBooleanExtra("IntentExtraMustStartPlayingImmediately", false)) n++;
        return n;
    }

    /**
     * Name of the station PlayerController holds now, read after clicks to see what was played.
     */
    static String current() {
        return PlayerController.getCurrentStation().getName();
    }

    /**
     * Depth-first search that returns the root itself if it matches, else the first match in child
     * order, else null; with a toolbar holding a TextView and then an ImageButton, asking for
     * ImageButton returns that button.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Draws the window for a while, as the device does each frame: drawer slides need it. */
    static void frames(MainActivity a) {
        // The bitmap is only something to draw into; drawing the decor view 40 times with 16 ms
        // idles between passes gives about 640 ms of frames for animations that advance while
        // drawing.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            a.getWindow().getDecorView().draw(new Canvas(bitmap));
            idle(16);
        }
    }

    /**
     * performIdentifierAction with flags 0 runs the item's action as a tap on it would; the idle
     * lets its posted work finish.
     */
    static void menu(MainActivity a, int itemId) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        idle(100);
    }

    /** The toolbar's navigation button: the drawer's hamburger, or the back arrow. */
    static ImageButton navigationButton(MainActivity a) {
        // Relies on the navigation button being the first ImageButton found depth-first in the
        // toolbar.
        return find(a.findViewById(R.id.toolbar), ImageButton.class);
    }

    static void pressBack(MainActivity a) {
        // Sends both a down and an up event, since an activity acts on back when the pressed key
        // is released.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A finger tap on the view, through the window's view tree. */
    static void touch(MainActivity a, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Aims at the view's centre in window coordinates; a view at (40, 0) sized 80 by 56 is
        // touched at (80, 28).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Goes through the decor view rather than performClick so parents that intercept touches,
        // such as the tab layout while locked, get their chance to swallow the tap.
        View decor = a.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    static ListView shownList(MainActivity a) {
        // Waits first so fragment changes started by the previous step are in place before the
        // container's fragment is read.
        idle(300);
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.listfragmentcontainer);
        return f.getView().findViewById(android.R.id.list);
    }

    /** Station titles, or genre/province names, of the visible rows. */
    static List<String> titles(ListView list) {
        // Reads only the rows currently laid out, not the whole adapter; rows with neither title
        // view are skipped.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.station_title);
            if (title == null) title = list.getChildAt(i).findViewById(R.id.grouping_title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    static void click(ListView list, int position) {
        // Uses the child index as the adapter position, which holds only while the list's first
        // visible row is position 0.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle(300);
    }

    static void tapTab(CategoryTabLayout tabs, int index) {
        // performClick on the tab view selects it without passing through touch interception,
        // unlike touch.
        tabs.getTabAt(index).view.performClick();
        idle(300);
    }

    static String tabTitle(CategoryTabLayout tabs, int index) {
        // The tab's text changes to the chosen genre or province name, so this shows which
        // grouping the tab holds.
        return ((TextView) tabs.getTabAt(index).getCustomView().findViewById(R.id.tab_textview)).getText().toString();
    }

    static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.station_title);
            if (t != null && t.getText().toString().equals(title)) return list.getChildAt(i);
        }
        // Fails the test with the missing title rather than returning null.
        throw new AssertionError(title + " not shown");
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrows as unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    static ListView suggestions(MainActivity a) {
        return find(a.findViewById(R.id.search_view), ListView.class);
    }

    /** Types into the search bar and waits for the suggestion filter's worker thread. */
    static List<String> type(MainActivity a, String query) {
        // Setting the text starts the suggestion filter; 20 rounds of a 50 ms real sleep plus a 50
        // ms idle give its worker time to finish and its result time to reach the list, about two
        // seconds in all.
        EditText edit = find(a.findViewById(R.id.search_view), EditText.class);
        edit.setText(query);
        for (int i = 0; i < 20; i++) {
            sleep(50);
            idle(50);
        }
        List<String> names = new ArrayList<>();
        ListView list = suggestions(a);
        // Counts the adapter's items, not the visible rows, so suggestions outside the visible
        // area are included; each item must be a Station.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((Station) list.getAdapter().getItem(i)).getName());
        return names;
    }

    static void submit(MainActivity a) {
        // Acts as the keyboard's search key on the search field.
        find(a.findViewById(R.id.search_view), EditText.class).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(100);
    }

    static AlertDialog latestAlert() {
        // Casts to the appcompat AlertDialog; another kind of latest dialog fails with
        // ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // endregion

    @Test
    public void tabsShowAllFavouritesAndTheStationsOfAChosenGenreOrProvince() {
        // Tabs are used by index: 0 all stations, 1 favourites, 2 genres, 3 provinces.
        MainActivity a = start();
        CategoryTabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals(SERVER_ORDER, titles(shownList(a)));
        StationListAdapter adapter = a.stationListFragment.getStationAdapter(a);

        // On the genre tab the genre list shows first; the genres are in alphabetical order, so
        // row 4 is Pop and the tab takes that name.
        tapTab(tabs, 2);
        assertTrue(a.isGroupingListShown());
        ListView genres = shownList(a);
        assertEquals(Arrays.asList("Classical", "Folk", "Jazz", "News", "Pop", "Rock"), titles(genres));
        click(genres, 4);
        assertEquals(Arrays.asList("Deniz FM", "Anadolu Türkü", "Şehir Radyo"), titles(shownList(a)));
        assertEquals("Pop", tabTitle(tabs, 2));

        tapTab(tabs, 3);
        ListView provinces = shownList(a);
        assertEquals(Arrays.asList("Ankara", "Bursa", "Istanbul", "Izmir", "Konya", "Germany"), titles(provinces));
        // Row 1 of the province list is Ankara, whose stations keep the all-stations order.
        click(provinces, 1);
        assertEquals(Arrays.asList("Kule Rock", "Haber Hattı"), titles(shownList(a)));
        assertEquals("Ankara", tabTitle(tabs, 3));

        // Tapping the genre tab again shows the last chosen genre's stations; a second tap returns
        // to the genre list and restores the tab's own title.
        tapTab(tabs, 2);
        assertEquals(Arrays.asList("Deniz FM", "Anadolu Türkü", "Şehir Radyo"), titles(shownList(a)));
        tapTab(tabs, 2);
        assertTrue(a.isGroupingListShown());
        assertEquals(a.getString(R.string.category_title_kategoriler), tabTitle(tabs, 2));

        tapTab(tabs, 0);
        assertFalse(a.isGroupingListShown());
        assertEquals(SERVER_ORDER, titles(shownList(a)));

        // the list's adapter follows the events while its screen lives, and no longer after
        assertTrue(EventBus.getDefault().isRegistered(adapter));
        // Destroys the screen here to check that the adapter unregisters; clearing controller
        // keeps finish from destroying it again.
        controller.pause().stop().destroy();
        controller = null;
        assertFalse(EventBus.getDefault().isRegistered(adapter));
    }

    @Test
    public void backArrowAndBackKeyFollowOnBackPressedAndTheTabLockHoldsWhileTabsSwitch() {
        MainActivity a = start();
        CategoryTabLayout tabs = a.findViewById(R.id.tabs);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // Opens Ankara's station list, where the navigation button is the back arrow.
        tapTab(tabs, 3);
        click(shownList(a), 1);
        idle(300);

        // While the arrow's back is in progress the tabs intercept touches, so the touch on tab 1
        // must not change the selection.
        navigationButton(a).performClick();
        assertTrue(tabs.interceptTouches);
        touch(a, tabs.getTabAt(1).view);
        // Back returns to the province list and releases the tab lock, and the selected tag stays
        // where it was before the swallowed touch.
        pressBack(a);
        idle(300);
        assertTrue(a.isGroupingListShown());
        assertEquals(21998, tabs.getSelectedTabTag());
        assertFalse(tabs.interceptTouches);

        // A second back changes the selection; with the lock now off, touching tab 1 reaches it
        // and selects it.
        pressBack(a);
        idle(300);
        assertEquals(21995, tabs.getSelectedTabTag());
        touch(a, tabs.getTabAt(1).view);
        idle(300);
        assertEquals(21996, tabs.getSelectedTabTag());

        menu(a, R.id.action_search);
        // Back closes the open drawer first, leaving search open; the frames let the close
        // animation finish before the check.
        drawer.openDrawer(android.view.Gravity.START, false);
        pressBack(a);
        frames(a);
        assertFalse(drawer.isDrawerOpen(android.view.Gravity.START));
        assertTrue(a.searchView.isSearchOpen());
        // The next back closes search, and one more with nothing open still leaves the activity
        // running.
        pressBack(a);
        idle(100);
        assertFalse(a.searchView.isSearchOpen());
        pressBack(a);
        idle(100);
        assertFalse(a.isFinishing());
    }

    @Test
    public void favouritesAreAddedRemovedAndReorderedFromRowsAndSearch() {
        MainActivity a = start();
        CategoryTabLayout tabs = a.findViewById(R.id.tabs);
        View overlay = a.findViewById(R.id.no_favorites_overlay);
        // With no favourites the favourites tab shows the empty overlay, whose link opens search.
        tapTab(tabs, 1);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        a.findViewById(R.id.button_nofav_search_link).performClick();
        assertTrue(a.searchView.isSearchOpen());
        assertEquals(Arrays.asList("Gece Caz"), type(a, "gece caz"));
        // Adding a favourite from a suggestion row hides the overlay at once.
        suggestions(a).getChildAt(0).findViewById(R.id.suggestion_favorite_button).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        a.searchView.closeSearch();

        tapTab(tabs, 0);
        ListView list = shownList(a);
        // Adding from the all-stations list asks nothing, and the favourites tab lists stations in
        // the order they were added.
        row(list, "Deniz FM").findViewById(R.id.favorite_button).performClick();
        row(list, "Haber Hattı").findViewById(R.id.favorite_button).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        tapTab(tabs, 1);
        list = shownList(a);
        assertEquals(Arrays.asList("Gece Caz", "Deniz FM", "Haber Hattı"), titles(list));

        // Removing from the favourites tab asks first; the station stays a favourite until the
        // positive button is pressed.
        row(list, "Deniz FM").findViewById(R.id.favorite_button).performClick();
        assertTrue(LocalDataManager.isFavorite(app, 1));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(Arrays.asList("Gece Caz", "Haber Hattı"), titles(shownList(a)));

        // On the favourites tab the sort item enters reorder mode and shows the finish button.
        menu(a, R.id.action_change_sorting_order);
        idle(500);
        View finishButton = a.findViewById(R.id.finish_sorting_button);
        assertEquals(View.VISIBLE, finishButton.getVisibility());
        ((DragSortListView) shownList(a)).moveItem(0, 1);
        assertEquals(Arrays.asList("Haber Hattı", "Gece Caz"), titles(shownList(a)));
        assertEquals("[5,3]", app.getSharedPreferences(LocalDataManager.getPreferencesName(), 0).getString("FS", null));
        finishButton.performClick();
        idle(500);
        assertEquals(View.GONE, finishButton.getVisibility());
        assertEquals(a.getString(R.string.favori_siralamaniz_kaydedildi), ShadowToast.getTextOfLatestToast());

        // Row 3 of the genre list is News; there, tapping a favourite's star removes it without a
        // dialog.
        tapTab(tabs, 2);
        click(shownList(a), 3);
        row(shownList(a), "Haber Hattı").findViewById(R.id.favorite_button).performClick();
        assertFalse(LocalDataManager.isFavorite(app, 5));
    }

    @Test
    public void sortItemTogglesNameAndPopularityOrderAndReorderModeOnFavourites() {
        MainActivity a = start();
        CategoryTabLayout tabs = a.findViewById(R.id.tabs);
        // On the all-stations tab the sort item switches to popularity order, with a toast naming
        // it.
        menu(a, R.id.action_change_sorting_order);
        assertEquals(a.getString(R.string.populariteye_gore_siralama), ShadowToast.getTextOfLatestToast());
        ListView list = shownList(a);
        assertEquals(POPULARITY_ORDER, titles(list));
        // Popularity rows carry their rank followed by a period.
        assertEquals("2.", ((TextView) row(list, "Haber Hattı").findViewById(R.id.station_popularity_order_label)).getText().toString());
        tapTab(tabs, 3);
        click(shownList(a), 1);
        // The popularity order also applies inside a province's list: Haber Hattı now comes before
        // Kule Rock.
        assertEquals(Arrays.asList("Haber Hattı", "Kule Rock"), titles(shownList(a)));

        menu(a, R.id.action_change_sorting_order);
        assertEquals(a.getString(R.string.alfabetik_siralama), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Kule Rock", "Haber Hattı"), titles(shownList(a)));

        // On the favourites tab the sort item toggles reorder mode instead, and the session's sort
        // order stays Name.
        LocalDataManager.addFavorite(app, 4);
        LocalDataManager.addFavorite(app, 2);
        tapTab(tabs, 1);
        menu(a, R.id.action_change_sorting_order);
        assertTrue(a.stationListFragment.isSortingActive());
        assertEquals(SessionManager.SortOrder.Name, SessionManager.getSortOrder());
        menu(a, R.id.action_change_sorting_order);
        assertFalse(a.stationListFragment.isSortingActive());
    }

    @Test
    public void toolbarSearchSuggestsAndPlaysAndFindsNothingForNoMatchOrForbiddenWords() {
        MainActivity a = start();
        menu(a, R.id.action_search);
        // Choosing a suggestion plays it, sends exactly one start-play request and closes search.
        assertEquals(Arrays.asList("Kule Rock"), type(a, "kule"));
        click(suggestions(a), 0);
        assertEquals("Kule Rock", current());
        assertEquals(1, playRequests());
        assertFalse(a.searchView.isSearchOpen());

        menu(a, R.id.action_search);
        type(a, "gece caz");
        // Submitting plays the top match of the typed text.
        submit(a);
        assertEquals("Gece Caz", current());
        assertEquals(1, playRequests());

        menu(a, R.id.action_search);
        // With no match, submitting shows a toast and leaves search open.
        assertEquals(new ArrayList<>(), type(a, "zzqxw"));
        submit(a);
        assertEquals("Sonu\u00e7 bulunamad\u0131. Araman\u0131z\u0131 g\u00f6zden ge\u00e7irip tekrar deneyin.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.searchView.isSearchOpen());
        // A forbidden word gets no suggestions, and neither of the last two queries played
        // anything.
        assertEquals(new ArrayList<>(), type(a, "sex"));
        assertEquals(0, playRequests());
    }

    @Test
    public void randomScanPlaysTheShownListInTurnWithPreviousNextDoneAndCancel() {
        // Thread snapshot taken before launch, so only timer threads created by this test are
        // checked at the end.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        MainActivity a = start();
        CategoryTabLayout tabs = a.findViewById(R.id.tabs);
        // Row 1 of the all-stations list plays Kule Rock, the station a cancelled scan must return
        // to.
        click(shownList(a), 1);
        assertEquals("Kule Rock", current());
        tapTab(tabs, 2);
        click(shownList(a), 4);
        List<String> pop = Arrays.asList("Deniz FM", "Anadolu Türkü", "Şehir Radyo");
        // Drains the requests from the clicks above, so the scan's own first request counts as 1.
        playRequests();

        menu(a, R.id.action_random);
        View dialog = a.getSupportFragmentManager().findFragmentByTag("random_seek_fragment").getView();
        // The scan dialog names the list it will go through, here the chosen genre.
        assertEquals(a.getString(R.string.otomatik_tarayici_liste_prefix, "Pop"),
                ((TextView) dialog.findViewById(R.id.textview_randomseek_listtitle)).getText().toString());
        dialog.findViewById(R.id.button_randomseek_start).performClick();
        idle(100);
        String first = current();
        assertTrue(pop.contains(first));
        assertEquals(1, playRequests());
        // Waits up to 80 rounds of a 100 ms real sleep plus a 100 ms idle for the scan's timer to
        // move to another station.
        for (int i = 0; i < 80 && current().equals(first); i++) {
            sleep(100);
            idle(100);
        }
        String second = current();
        assertTrue(pop.contains(second));
        assertNotEquals(first, second);
        dialog.findViewById(R.id.button_randomseek_next).performClick();
        idle(100);
        assertTrue(pop.contains(current()));
        assertNotEquals(second, current());
        // Previous returns to the station the timer had moved to before next was pressed.
        dialog.findViewById(R.id.button_randomseek_prev).performClick();
        idle(100);
        assertEquals(second, current());
        // Cancel goes back to the station playing before the scan and leaves no interstitial
        // pending.
        dialog.findViewById(R.id.button_randomseek_cancel).performClick();
        idle(300);
        assertEquals("Kule Rock", current());
        assertNull(PlayerController.getInterstitial());

        menu(a, R.id.action_random);
        dialog = a.getSupportFragmentManager().findFragmentByTag("random_seek_fragment").getView();
        dialog.findViewById(R.id.button_randomseek_start).performClick();
        idle(100);
        String played = current();
        // Done keeps the scanned station, confirms it in a toast and removes the dialog fragment.
        dialog.findViewById(R.id.button_randomseek_done).performClick();
        idle(300);
        assertEquals(a.getString(R.string.randomseek_done_message, played), ShadowToast.getTextOfLatestToast());
        assertEquals(played, current());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("random_seek_fragment"));

        // a scan whose screen is recreated: the old dialog is let go, the new one cancels the scan
        menu(a, R.id.action_random);
        Fragment old = a.getSupportFragmentManager().findFragmentByTag("random_seek_fragment");
        old.getView().findViewById(R.id.button_randomseek_start).performClick();
        idle(100);
        // After recreation the old fragment must be off the event bus; cancelling in the new
        // dialog still restores the station from before this scan.
        a = controller.recreate().get();
        idle(100);
        assertFalse(EventBus.getDefault().isRegistered(old));
        a.getSupportFragmentManager().findFragmentByTag("random_seek_fragment").getView()
                .findViewById(R.id.button_randomseek_cancel).performClick();
        idle(300);
        assertEquals(played, current());
        assertNull(PlayerController.getInterstitial());
        // each scan's timers end with it
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-") && !threadsBefore.contains(t)));
    }

    @Test
    public void searchRanksByNameWithoutDiacriticsAndRefusesForbiddenWords() {
        start();
        // Matching ignores diacritics, so "sehir" finds Şehir Radyo first.
        assertEquals("Şehir Radyo", DataManager.searchStations("sehir", 5, null).get(0).getReferent().getName());
        assertEquals(Arrays.asList("Şehir Radyo", "Anadolu Türkü"), names(DataManager.searchStations("radyo", 5, null)));
        // The second argument caps the result count.
        assertEquals(1, DataManager.searchStations("radyo", 1, null).size());
        // A forbidden word gives null rather than an empty list, for plain and Spannable input
        // alike, and so does an empty query.
        assertNull(DataManager.searchStations("porno", 5, null));
        assertNull(DataManager.searchStations(new android.text.SpannableStringBuilder("sex"), 5, null));
        assertNull(DataManager.searchStations("", 5, null));
    }

    @Test
    public void favouriteOrderSurvivesUnknownIdsAndGenreAndProvinceFiltersMatchTheirStations() {
        start();
        // Id 99 matches no station: it is stored but skipped when favourites become stations.
        LocalDataManager.addFavorite(app, 5);
        LocalDataManager.addFavorite(app, 99);
        LocalDataManager.addFavorite(app, 7);
        assertEquals(Arrays.asList("Haber Hattı", "Şehir Radyo"), stationNames(LocalDataManager.getFavoriteStations()));
        // The assertions expect positions in the shown favourites, 5 and 7, so moving 0 to 1 gives
        // 7 then 5, with the unknown 99 kept at the front of the stored list.
        LocalDataManager.moveFavorite(app, 0, 1);
        assertEquals(Arrays.asList(99, 7, 5), LocalDataManager.loadFavorites(app));
        assertEquals(Arrays.asList("Şehir Radyo", "Haber Hattı"), stationNames(LocalDataManager.getFavoriteStations()));

        assertEquals(Arrays.asList("Kule Rock", "Şehir Radyo"), stationNames(DataManager.getStationsByGenre(2)));
        assertEquals(Arrays.asList("Kule Rock", "Haber Hattı"), stationNames(DataManager.getStationsByProvince(6)));
        // A province with no stations gives an empty list, not null.
        assertEquals(new ArrayList<>(), stationNames(DataManager.getStationsByProvince(1)));
    }

    private static List<String> names(List<me.xdrop.fuzzywuzzy.model.BoundExtractedResult<Station>> results) {
        List<String> names = new ArrayList<>();
        for (me.xdrop.fuzzywuzzy.model.BoundExtractedResult<Station> r : results) names.add(r.getReferent().getName());
        return names;
    }

    private static List<String> stationNames(List<Station> stations) {
        List<String> names = new ArrayList<>();
        for (Station s : stations) names.add(s.getName());
        return names;
    }
}
