/*
 * Covers MainActivity's drawer, its touch lock while the first init data is awaited, and the
 * intents it handles, using the shared test server. Tests run in name order because only the first
 * one finds DataManager empty. Later tests rely on earlier state, such as the stations served and
 * night mode. Helpers from MainScreenTest drive the drawer, alerts and play-request counts.
 */
package com.lorlalor.radyokulesi.activity;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.lorlalor.radyokulesi.AppTestBase;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.EventMessage;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.PlayerController;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.view.CategoryTabLayout;

import net.bluespiresoftware.aRadioCat.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.lorlalor.radyokulesi.activity.MainScreenTest.current;
import static com.lorlalor.radyokulesi.activity.MainScreenTest.frames;
import static com.lorlalor.radyokulesi.activity.MainScreenTest.latestAlert;
import static com.lorlalor.radyokulesi.activity.MainScreenTest.navigationButton;
import static com.lorlalor.radyokulesi.activity.MainScreenTest.playRequests;
import static com.lorlalor.radyokulesi.activity.MainScreenTest.sleep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer, the interaction lock and the intents MainActivity handles. Runs in name order: the
 * first test is the only launch of this JVM without init data.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrawerAndIntentsTest extends AppTestBase {

    private ActivityController<MainActivity> controller;

    /**
     * Skips a controller that is already destroyed, as in the last test, which destroys its first
     * activity itself.
     */
    @After
    public void finish() {
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    /** Notes whether MainActivity's window took touches when the init data arrived. */
    public static class InitWatcher {
        /**
         * Set before the watcher is registered. lockedAtInit stays null until the first matching
         * event.
         */
        MainActivity activity;
        Boolean lockedAtInit;

        @Subscribe
        public void onEvent(EventMessage message) {
            // Only the first init-data event is recorded, so later updates cannot overwrite the
            // answer.
            if ("EVENT_INIT_DATA_UPDATED".equals(message.getMessage()) && lockedAtInit == null)
                lockedAtInit = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
        }
    }

    private static void openDrawer(MainActivity a) {
        navigationButton(a).performClick();
        frames(a);
        assertTrue(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
    }

    private static void select(MainActivity a, int itemId) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        frames(a);
    }

    private static String title(MainActivity a, int itemId) {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(itemId).getTitle().toString();
    }

    /**
     * Each call takes the next started activity from the shadow queue, so every call consumes one
     * intent.
     */
    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void a_interactionIsLockedUntilTheFirstInitDataArrives() {
        // Holds only because this test runs first in the JVM.
        assertFalse(DataManager.hasStations());
        controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Registered before setup so the first init-data event is not missed.
        InitWatcher watcher = new InitWatcher();
        watcher.activity = controller.get();
        EventBus.getDefault().register(watcher);
        // the first fetches fail (no server), the screen is left and comes back meanwhile
        String serverUrl = server.baseUrl();
        // Setup and the first pause/resume run against an address where nothing answers.
        useServer("http://127.0.0.1:1");
        controller.setup();
        controller.pause().resume();
        // The real address is restored before one more pause/resume, after which the test waits
        // for stations.
        useServer(serverUrl);
        controller.pause().resume();
        waitFor(DataManager::hasStations);
        idle(500);
        EventBus.getDefault().unregister(watcher);

        // The window was still untouchable when the data arrived, and it accepts touches again
        // afterwards.
        assertTrue(watcher.lockedAtInit);
        assertEquals(0, controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void b_drawerItemsSwitchTabsOpenScreensAndShowTimerAndAlarmState() {
        controller = launch();
        MainActivity a = controller.get();
        CategoryTabLayout tabs = a.findViewById(R.id.tabs);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);

        openDrawer(a);
        select(a, R.id.nav_kategoriler);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // The drawer's categories item selects this tab tag and shows the grouping list, while
        // favorites selects another tag and hides it.
        assertEquals(21997, tabs.getSelectedTabTag());
        assertTrue(a.isGroupingListShown());
        openDrawer(a);
        select(a, R.id.nav_favorilerim);
        assertEquals(21996, tabs.getSelectedTabTag());
        assertFalse(a.isGroupingListShown());

        openDrawer(a);
        select(a, R.id.nav_uyku_modu);
        assertEquals(OffTimerSelectorActivity.class.getName(), nextActivity().getComponent().getClassName());
        // 600 seconds shows as "00:10:00", or as "00:09:59" if a second has already passed.
        SessionManager.startOffTimer(a, 600);
        assertTrue(title(a, R.id.nav_uyku_modu).matches("Uyku - 00:(10:00|09:59)"));
        // Real time passes because the countdown follows the clock. After 1.1 s the title lies
        // between 09:50 and 09:58.
        sleep(1100);
        idle(1000);
        assertTrue(title(a, R.id.nav_uyku_modu).matches("Uyku - 00:09:5[0-8]"));
        // Selecting the item while the timer runs opens a confirmation, and its positive button
        // stops the timer.
        select(a, R.id.nav_uyku_modu);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(SessionManager.isOffTimerActive());
        assertEquals("Uyku modu - Kapalı", title(a, R.id.nav_uyku_modu));

        select(a, R.id.nav_alarm);
        assertEquals(AlarmSetActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The alarm is set three hours ahead for station 3 of the shared server's data.
        long time = System.currentTimeMillis() + 3 * 3600_000L;
        SessionManager.scheduleAlarm(a, new LocalDataManager.Alarm(DataManager.getStationById(3), time));
        openDrawer(a);
        assertEquals("Alarm - " + AppUtils.formatTime(time), title(a, R.id.nav_alarm));
        select(a, R.id.nav_alarm);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertNull(LocalDataManager.getAlarm(a));
        assertEquals(a.getString(R.string.alarm_iptal_edildi), ShadowToast.getTextOfLatestToast());
        assertEquals("Alarm - Kapalı", title(a, R.id.nav_alarm));

        select(a, R.id.nav_secenekler);
        assertEquals(OptionsActivity.class.getName(), nextActivity().getComponent().getClassName());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        store.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())), store);
        openDrawer(a);
        select(a, R.id.nav_yorum_yaz);
        Intent rate = nextActivity();
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
        assertEquals(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"), rate.getComponent());

        openDrawer(a);
        select(a, R.id.nav_takip_et);
        // The follow item shows a fragment under this tag. One button click opens its link with
        // ACTION_VIEW and removes the fragment.
        View follow = a.getSupportFragmentManager().findFragmentByTag("random_seek_fragment").getView();
        follow.findViewById(R.id.button_sharedialog_instagram).performClick();
        idle(100);
        Intent link = nextActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(a.getString(R.string.url_instagram), link.getDataString());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("random_seek_fragment"));
    }

    @Test
    public void c_headerButtonsSwitchNightModeOnAndCloseTheApp() {
        controller = launch();
        MainActivity a = controller.get();
        openDrawer(a);
        View header = ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0);

        // After confirming, the close button starts an activity carrying the terminate extra, but
        // the current activity does not finish yet.
        header.findViewById(R.id.drawer_closebutton).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent terminate = nextActivity();
        assertTrue(terminate.getBooleanExtra("STARTING_PARAM_APP_IS_BEING_TERMINATED", false));
        assertFalse(a.isFinishing());

        header.findViewById(R.id.drawer_nightmodebutton).performClick();
        idle(100);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView items = MainScreenTest.find(popup.getContentView(), ListView.class);
        // Night mode is off at this point, so the popup offers a single item, the one that turns
        // it on.
        assertEquals(1, items.getAdapter().getCount());
        assertEquals(R.id.menuitem_nightmode_on, ((android.view.MenuItem) items.getAdapter().getItem(0)).getItemId());
        items.performItemClick(items.getChildAt(0), 0, 0);
        idle(100);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(LocalDataManager.isNightModeSet(app));

        // The controller is read again because the night-mode change recreates the activity.
        a = controller.get();
        // recreated with no init fetch due: the fetch progress bar stays hidden
        assertEquals(View.GONE, a.findViewById(R.id.main_init_fetch_progressbar).getVisibility());
        // Delivering the terminate intent to MainActivity is what finishes it.
        controller.newIntent(terminate);
        assertTrue(a.isFinishing());
    }

    @Test
    public void d_linksVoiceSearchAndStationExtrasPlayTheirStation() {
        assertNull(PlayerController.getCurrentStation());
        controller = launch();
        // Called once to discard the play requests made during launch, so each later count covers
        // a single step.
        playRequests();

        Intent voice = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "");
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(voice, 0).activityInfo.name);
        // An empty voice query still picks a station, here Deniz FM, and starts playing it.
        controller.newIntent(voice);
        assertEquals("Deniz FM", current());
        assertEquals(1, playRequests());
        controller.newIntent(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "gece caz"));
        assertEquals("Gece Caz", current());
        assertEquals(1, playRequests());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://radio.example/dinle/" + (5 + 1942) * 124));
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // The link's path number selects a station, and the test expects Haber Hattı.
        controller.newIntent(link);
        assertEquals("Haber Hattı", current());
        assertEquals(1, playRequests());
        idle(500);
        controller.pause().stop().destroy();

        // Launches with station extras, which play station 2, Kule Rock.
        controller = launch(new Intent(app, MainActivity.class)
                .putExtra("type", "play_station").putExtra("station_id", 2).putExtra("subtype", "reminder"));
        assertEquals("Kule Rock", current());
        assertEquals(1, playRequests());
        // A pause and resume does not play the station from the launch extras again.
        controller.pause().resume();
        assertEquals(0, playRequests());
    }
}
