/*
 * Drives the sleep timer under Robolectric. A station is played from the main list and
 * PlayerService is started from the queued intent. OffTimerSelectorActivity is then opened from
 * the drawer or the now-playing popup menu and built from the intent that opening queued. A preset
 * row or a custom duration in a TimeDurationPickerDialog starts the timer in SessionManager, and
 * the drawer item's title shows its countdown. The tests advance the main clock to watch the
 * countdown and the stop at its end. While a timer runs, both entries ask for confirmation, and
 * only the positive button cancels it.
 */
package com.lorlalor.radyokulesi.timer;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.lorlalor.radyokulesi.AppTestBase;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.activity.OffTimerSelectorActivity;
import com.lorlalor.radyokulesi.manager.PlayerController;
import com.lorlalor.radyokulesi.manager.PlayerService;
import com.lorlalor.radyokulesi.manager.SessionManager;

import net.bluespiresoftware.aRadioCat.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;

import mobi.upod.timedurationpicker.TimeDurationPickerDialog;
import n6.TimeDurationDialogFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sleep timer: the drawer and the now-playing menu open OffTimerSelectorActivity; SessionManager runs the timer. */
public class SleepTimerTest extends AppTestBase {

    /**
     * Set by playFirstStation, so stopService destroys only a service a test built.
     */
    private ServiceController<PlayerService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    private MainActivity playFirstStation() {
        MainActivity main = launch().get();
        ListView stations = main.findViewById(android.R.id.list);
        // Taps the first laid-out row. The tap queues the PlayerService start, which the loop
        // finds among other started services and runs as the system would.
        stations.performItemClick(stations.getChildAt(0), 0, 0);
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!PlayerService.class.getName().equals(started.getComponent().getClassName()));
        service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
        assertTrue(PlayerController.isPlayingOrLoading());
        return main;
    }

    private OffTimerSelectorActivity openedSelector(MainActivity main) {
        // Checks that the next started activity is the selector before building it, so a wrong
        // target fails here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OffTimerSelectorActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OffTimerSelectorActivity.class, intent).setup().get();
    }

    /** Taps the row with this title in the now-playing station menu (an AppCompat popup). */
    private static void chooseInStationMenu(MainActivity main, String title) {
        main.findViewById(R.id.now_playing_button_menu).performClick();
        idle(0);
        // The popup is a separate window. A window root is searched for a ListView only if it
        // holds no android.R.id.list, which excludes the main screen's station list; the last such
        // root decides.
        ShadowWindowManagerImpl windows = Shadow.extract(main.getWindowManager());
        ListView list = null;
        for (View root : windows.getViews()) {
            if (root.findViewById(android.R.id.list) == null && root instanceof ViewGroup) list = findList((ViewGroup) root);
        }
        // The popup's adapter items are MenuItems, so a row is matched by its title and clicked at
        // that position.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((MenuItem) list.getItemAtPosition(i)).getTitle().toString())) {
                list.performItemClick(null, i, i);
                idle(0);
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    private static ListView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ListView) return (ListView) child;
            // Depth-first in child order; the first ListView found is returned, and null if there
            // is none.
            if (child instanceof ViewGroup && findList((ViewGroup) child) != null) return findList((ViewGroup) child);
        }
        return null;
    }

    /**
     * Opens the drawer without animation and runs the sleep item as a tap would; the drawer is
     * neither closed nor settled afterwards.
     */
    private static void chooseInDrawer(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_uyku_modu, 0);
        idle(0);
    }

    private static String drawerTitle(MainActivity main) {
        // Read without opening the drawer. The title is either "Uyku modu - Kapalı" or a countdown
        // such as "Uyku - 00:13:59".
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        return menu.findItem(R.id.nav_uyku_modu).getTitle().toString();
    }

    @Test
    public void presetFromTheDrawerCountsDownThereAndStopsPlaybackWhenItEnds() {
        MainActivity main = playFirstStation();

        chooseInDrawer(main);
        OffTimerSelectorActivity selector = openedSelector(main);
        ListView presets = selector.findViewById(R.id.offtimerselector_listview);
        // Row 0 is the custom duration and the presets follow, so position 1 is 15 minutes.
        assertEquals(Arrays.asList("Özel süre belirle", "15 dakika", "30 dakika", "45 dakika", "1 saat",
                "90 dakika", "2 saat", "3 saat", "6 saat", "12 saat"), rowTitles(presets));
        presets.performItemClick(presets.getChildAt(1), 1, 1);
        assertEquals("Uyku modu ayarlandı: 15 dakika", ShadowToast.getTextOfLatestToast());
        assertTrue(selector.isFinishing());

        idle(60_000);
        // One minute into 15, the title reads 00:13:xx or 00:14:00, depending on when the
        // countdown ticks.
        assertTrue(drawerTitle(main), drawerTitle(main).matches("Uyku - 00:1[34]:\\d\\d"));
        // Brings the clock to 5 s before the 15-minute mark, with playback still running; the next
        // 5 s reach the mark and stop the player.
        idle(14 * 60_000 - 5_000);
        assertTrue(PlayerController.isPlayingOrLoading());
        idle(5_000);
        assertEquals(PlayerController.PlaybackState.STOPPED, PlayerController.getState());
        assertFalse(SessionManager.isOffTimerActive());
        assertEquals("Uyku modu - Kapalı", drawerTitle(main));
    }

    @Test
    public void customDurationIsCheckedAndARunningTimerIsCancelledAfterConfirmation() {
        MainActivity main = playFirstStation();

        chooseInStationMenu(main, "Uyku modu");
        OffTimerSelectorActivity selector = openedSelector(main);
        ListView presets = selector.findViewById(R.id.offtimerselector_listview);
        // Position 0 opens the custom-duration dialog, a fragment tagged "dialog".
        presets.performItemClick(presets.getChildAt(0), 0, 0);
        idle(0);
        TimeDurationDialogFragment fragment =
                (TimeDurationDialogFragment) selector.getFragmentManager().findFragmentByTag("dialog");
        TimeDurationPickerDialog picker = (TimeDurationPickerDialog) fragment.getDialog();
        // A zero duration is refused with a toast and no timer is started.
        picker.getDurationInput().setDuration(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Geçerli bir süre seçin", ShadowToast.getTextOfLatestToast());
        assertFalse(SessionManager.isOffTimerActive());

        presets.performItemClick(presets.getChildAt(0), 0, 0);
        idle(0);
        picker = (TimeDurationPickerDialog) ((TimeDurationDialogFragment) selector.getFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        // 150 000 ms is 2.5 minutes. The toast shows it as 2 dakika, and the countdown starts at
        // about 00:02:30.
        picker.getDurationInput().setDuration(150_000);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Uyku modu ayarlandı: 2 dakika", ShadowToast.getTextOfLatestToast());
        assertTrue(SessionManager.isOffTimerActive());
        assertTrue(drawerTitle(main), drawerTitle(main).matches("Uyku - 00:0[12]:\\d\\d"));

        // With a timer running, the menu offers the cancel entry instead, which asks for
        // confirmation; the negative button leaves the timer running.
        chooseInStationMenu(main, "Uyku modunu iptal et");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(SessionManager.isOffTimerActive());

        // The drawer item asks the same confirmation, and its positive button cancels the timer.
        chooseInDrawer(main);
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Uyku modu iptal edildi", ShadowToast.getTextOfLatestToast());
        assertFalse(SessionManager.isOffTimerActive());
        assertEquals("Uyku modu - Kapalı", drawerTitle(main));
        // Three minutes pass the 2.5-minute mark, yet playback continues because the timer was
        // cancelled.
        idle(3 * 60_000);
        assertTrue(PlayerController.isPlayingOrLoading());
    }
}
