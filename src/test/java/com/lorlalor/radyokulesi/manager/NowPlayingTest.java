/*
 * Drives MainActivity's now-playing sheet like a user: list taps, clicks, key events and touch
 * drags on the mini player, the bottom sheet, the full-screen player and the station popup menu.
 * No real audio plays. A play is checked as a PlayerService start intent recorded by Robolectric,
 * and playback states are set straight through PlayerController so the UI's reaction can be
 * checked after idling. freshPlayer resets PlayerController's static state before each test. The
 * menu test also checks the stub server for the error reports the station menu posts.
 */
package com.lorlalor.radyokulesi.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lorlalor.radyokulesi.AppTestBase;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.activity.OffTimerSelectorActivity;
import com.lorlalor.radyokulesi.model.Station;

import net.bluespiresoftware.aRadioCat.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The now-playing sheet as MainActivity holds it: mini player, sheet, full-screen player and the
 * station menu. Playback itself is PlayerService's: here "play" is the PlayerService start that
 * PlayerController asks for, and playback states are driven through PlayerController.
 */
public class NowPlayingTest extends AppTestBase {

    /**
     * Set by each test from launch() before any helper that reads views is used.
     */
    private MainActivity activity;

    /**
     * The position must be a row that is already laid out, since the clicked view comes from
     * getChildAt; the one-second idle lets the selection and the events it posts reach the views.
     */
    private void tapRow(int position) {
        ListView list = activity.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle(1000);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The PlayerService starts asked for so far. */
    private List<Intent> playerStarts() {
        // Keeps only intents whose component is PlayerService; started intents without a component
        // are skipped.
        List<Intent> starts = new ArrayList<>();
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(PlayerService.class.getName())) starts.add(i);
        }
        return starts;
    }

    /** Notes the event handlers that threw. */
    public static class FailureWatcher {
        final List<Throwable> failures = new ArrayList<>();

        @Subscribe
        public void onEvent(SubscriberExceptionEvent event) {
            failures.add(event.throwable);
        }
    }

    @Before
    public void freshPlayer() {
        // as in a new process: no station chosen yet, nothing playing
        PlayerController.currentStation = null;
        // Set directly so no playback state from an earlier test leaks into the UI checks.
        PlayerController.state = PlayerController.PlaybackState.STOPPED;
    }

    @Test
    public void miniPlayerShowsTheStationAndTogglesPlaybackAndFavourite() {
        activity = launch().get();
        // Before any station is chosen the mini player shows the welcome title; its logo is kept
        // to prove it changes later.
        assertEquals(activity.getString(R.string.nowplaying_welcome_title), text(R.id.now_playing_station_name));
        Drawable welcomeLogo = ((ImageView) activity.findViewById(R.id.now_playing_station_logo)).getDrawable();

        // Choosing the first row makes it current and asks for one PlayerService start flagged to
        // play at once; with no service running, the label still reads stopped.
        tapRow(0);
        Station station = PlayerController.getCurrentStation();
        assertEquals(station.getName(), text(R.id.now_playing_station_name));
        assertEquals(1, playerStarts().size());
        Intent start = playerStarts().get(0);
        assertTrue(start.getBooleanExtra("IntentExtraMustStartPlayingImmediately", false));
        assertEquals(activity.getString(R.string.playing_state_stopped), text(R.id.now_playing_playing_state));

        // A tap on the logo is a play request too, giving a second start.
        activity.findViewById(R.id.now_playing_station_logo).performClick();
        assertEquals(2, playerStarts().size());

        // States are pushed through PlayerController; each idle lets the sheet redraw the spinner
        // and label.
        PlayerController.setState(PlayerController.PlaybackState.LOADING);
        idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.now_playing_loading_progressbar).getVisibility());
        PlayerController.setState(PlayerController.PlaybackState.PLAYING);
        PlayerController.setMetadata("Artist - Title");
        idle(1000);
        assertEquals("Artist - Title", text(R.id.now_playing_playing_state));
        assertEquals(View.GONE, activity.findViewById(R.id.now_playing_loading_progressbar).getVisibility());
        // assertNotSame compares references: any new logo drawable passes, the welcome one fails.
        assertNotSame(welcomeLogo, ((ImageView) activity.findViewById(R.id.now_playing_station_logo)).getDrawable());

        // the service Android starts for the request; a stop tap reaches it
        ServiceController<PlayerService> service =
                Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
        // startCommand(0, 1) delivered the recorded request with start id 1, so the play-pause tap
        // below has a running service to stop.
        idle(500);
        activity.findViewById(R.id.now_playing_playpause_button).performClick();
        idle(1000);
        assertEquals(PlayerController.PlaybackState.STOPPED, PlayerController.getState());
        assertEquals(activity.getString(R.string.playing_state_stopped), text(R.id.now_playing_playing_state));

        activity.findViewById(R.id.now_playing_button_fav).performClick();
        idle(100);
        assertTrue(station.isFavorite(app));
        activity.findViewById(R.id.now_playing_button_fav).performClick();
        idle(100);
        assertFalse(station.isFavorite(app));

        // events while the sheet's view is gone (its fragment detached) are left to the next view
        FragmentManager fm = activity.getSupportFragmentManager();
        // The fragment is detached, so its views are gone while the row tap and LOADING state post
        // their events; no subscriber may throw, and after reattaching the view shows the newly
        // chosen station.
        Fragment sheet = fm.findFragmentById(R.id.now_playing_fragment);
        FailureWatcher watcher = new FailureWatcher();
        EventBus.getDefault().register(watcher);
        fm.beginTransaction().detach(sheet).commitNow();
        tapRow(1);
        PlayerController.setState(PlayerController.PlaybackState.LOADING);
        idle(100);
        EventBus.getDefault().unregister(watcher);
        assertEquals(new ArrayList<Throwable>(), watcher.failures);
        fm.beginTransaction().attach(sheet).commitNow();
        assertEquals(PlayerController.getCurrentStation().getName(), text(R.id.now_playing_station_name));
        service.destroy();
    }

    /**
     * Reads the BottomSheetBehavior state of the sheet's container.
     */
    private int sheetState() {
        return BottomSheetBehavior.from(activity.findViewById(R.id.now_playing_fragment)).getState();
    }

    /** A finger drag from the sheet's top edge up to the top of the screen. */
    private void dragSheetUp() {
        View sheet = activity.findViewById(R.id.now_playing_fragment);
        ViewGroup coordinator = (ViewGroup) sheet.getParent();
        // Starts 60 px below the sheet's top edge; for a top at 1000 that is 1060, and 48 moves of
        // 20 px every 5 ms end at y 100, with the finger lifted at 400 ms.
        float x = sheet.getWidth() / 2f, y = sheet.getTop() + 60;
        long t = SystemClock.uptimeMillis();
        coordinator.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; y > 100; i++) {
            y -= 20;
            coordinator.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 5, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        coordinator.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }

    @Test
    public void sheetIsHeldWithoutStationThenExpandsAndCollapses() {
        activity = launch().get();
        View mini = activity.findViewById(R.id.now_playing_miniplayer_container);
        View root = ((ViewGroup) activity.findViewById(R.id.now_playing_fragment)).getChildAt(0);
        // With no station, neither a tap nor a drag may expand the sheet, and play only shows a
        // toast and requests no start.
        root.performClick();
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
        dragSheetUp();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
        activity.findViewById(R.id.now_playing_playpause_button).performClick();
        assertEquals(activity.getString(R.string.baslamak_icin_radyo_secin), ShadowToast.getTextOfLatestToast());
        assertTrue(playerStarts().isEmpty());

        tapRow(1);
        // Once a station is chosen the same drag expands the sheet, and the mini player goes
        // invisible rather than gone.
        dragSheetUp();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        assertEquals(View.INVISIBLE, mini.getVisibility());
        assertEquals(PlayerController.getCurrentStation().getName(), text(R.id.fs_textview_station_name));
        activity.findViewById(R.id.fs_button_close).performClick();
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
        assertEquals(View.VISIBLE, mini.getVisibility());

        expand();
        // Tapping the top toolbar collapses the sheet as the close button does.
        activity.findViewById(R.id.fs_top_toolbar).performClick();
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());

        expand();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back with the sheet open collapses it and the activity is not finished.
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
        assertFalse(activity.isFinishing());
    }

    private void expand() {
        ((ViewGroup) activity.findViewById(R.id.now_playing_fragment)).getChildAt(0).performClick();
        // Tapping the sheet's root view expands it; the helper fails the test at once if it does
        // not.
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
    }

    @Test
    public void fullScreenPlayerControls() {
        // the device's music volume, before the full-screen player reads it
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Set before launch so the full-screen player reads 6 as the level to return to after
        // unmuting.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        activity = launch().get();
        ListView list = activity.findViewById(android.R.id.list);
        tapRow(0);
        Station first = PlayerController.getCurrentStation();
        // The list's second row is the station next should move to.
        Station second = (Station) list.getItemAtPosition(1);
        expand();

        // next and previous, while playing: they change and play stations
        PlayerController.setState(PlayerController.PlaybackState.PLAYING);
        int starts = playerStarts().size();
        activity.findViewById(R.id.fs_button_nextstation).performClick();
        idle(500);
        assertEquals(second, PlayerController.getCurrentStation());
        assertEquals(second.getName(), text(R.id.fs_textview_station_name));
        assertEquals(starts + 1, playerStarts().size());
        activity.findViewById(R.id.fs_button_prevstation).performClick();
        idle(500);
        assertEquals(first, PlayerController.getCurrentStation());

        // Once stopped, play-pause asks for exactly one more start.
        PlayerController.setState(PlayerController.PlaybackState.STOPPED);
        idle(500);
        starts = playerStarts().size();
        activity.findViewById(R.id.fs_button_playpause).performClick();
        assertEquals(starts + 1, playerStarts().size());

        // mute and volume act on the music stream
        View mute = activity.findViewById(R.id.fs_bottom_button_mute);
        // Mute drops the music stream to 0 and unmute restores the remembered 6.
        mute.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(mute.isSelected());
        mute.performClick();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(mute.isSelected());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        mute.performClick();
        mute.performClick();
        // Unmuting from a volume that was already 0 sets a third of the maximum, by integer
        // division; a maximum of 15 would give 5.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        SeekBar volume = activity.findViewById(R.id.fs_volume_seekbar);
        long t = SystemClock.uptimeMillis();
        float y = volume.getHeight() / 2f;
        // A tap at the seekbar's right edge sets the maximum volume.
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, volume.getWidth() - 1, y, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, volume.getWidth() - 1, y, 0));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // keep-screen-on
        View lock = activity.findViewById(R.id.fs_bottom_button_screenlock);
        // The flag is tested by masking the window's attribute flags, so other flags do not
        // matter.
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lock.performClick();
        assertTrue((activity.getWindow().getAttributes().flags & keepOn) != 0);
        lock.performClick();
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);

        // share: the station's link from the server's store URL
        activity.findViewById(R.id.fs_bottom_button_share).performClick();
        // Sharing wraps an ACTION_SEND in a chooser; its text must hold the server's store link
        // ending in the current station's id.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(
                server.baseUrl() + "/app?dlrdr=andr_sharesheet&brnc=tr&s=android&stid=" + first.getId()));

        // favourite
        View fave = activity.findViewById(R.id.fs_bottom_button_fave);
        // The favourite button both stores the favourite and shows selected.
        fave.performClick();
        assertTrue(first.isFavorite(app));
        assertTrue(fave.isSelected());
        fave.performClick();
        assertFalse(first.isFavorite(app));

        // sleep: the timer screen, or the cancel dialog while a timer runs
        activity.findViewById(R.id.fs_bottom_button_sleepmode).performClick();
        // With no timer running, the sleep button opens the timer picker.
        assertEquals(OffTimerSelectorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Once a timer runs, the button shows selected and a tap opens a dialog whose positive
        // button cancels the timer and clears the selection.
        SessionManager.startOffTimer(activity, 900);
        idle(100);
        View sleep = activity.findViewById(R.id.fs_bottom_button_sleepmode);
        assertTrue(sleep.isSelected());
        sleep.performClick();
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(SessionManager.isOffTimerActive());
        assertFalse(sleep.isSelected());

        // collapsing lets the screen lock go
        lock.performClick();
        // Closing the full-screen player clears keep-screen-on even while the lock button is on.
        activity.findViewById(R.id.fs_button_close).performClick();
        idle(1000);
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
    }

    /**
     * Depth-first search returning the first ListView in the tree, or null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the mini player's station menu and picks the item whose title holds the text. */
    private void chooseMenuItem(String text) {
        activity.findViewById(R.id.now_playing_button_menu).performClick();
        idle(100);
        // The menu is a popup window, so its ListView is searched for in the popup's content view;
        // the position doubles as the item id.
        ListView items = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().contains(text)) {
                items.performItemClick(items.getChildAt(i), i, i);
                idle(1000);
                return;
            }
        }
        // A missing title fails the test instead of letting it go on with the wrong screen.
        throw new AssertionError("no menu item " + text);
    }

    @Test
    public void stationMenuGoesToGenreAndProvinceSetsSleepReportsAndShares() {
        activity = launch().get();
        tapRow(0);
        Station station = PlayerController.getCurrentStation();
        ListView list = activity.findViewById(android.R.id.list);

        // the genre item opens the genre's list, the province item the province's
        Station.BasicTag genre = station.getGenres().get(1);
        // The station must have at least two genres; the second one's menu item filters the main
        // list.
        chooseMenuItem(genre.getName());
        // The filtered list must be non-empty and shorter than all stations, and every row must
        // carry that genre.
        assertTrue(list.getCount() > 0 && list.getCount() < DataManager.getStations().size());
        for (int i = 0; i < list.getCount(); i++) {
            assertTrue(((Station) list.getItemAtPosition(i)).getGenres().stream().anyMatch(g -> g.getId() == genre.getId()));
        }
        // The province item filters the list to stations sharing the province id.
        chooseMenuItem(station.getProvinceName());
        assertTrue(list.getCount() > 0 && list.getCount() < DataManager.getStations().size());
        for (int i = 0; i < list.getCount(); i++) {
            assertEquals(station.getProvinceId(), ((Station) list.getItemAtPosition(i)).getProvinceId());
        }

        chooseMenuItem(activity.getString(R.string.station_action_title_set_sleep));
        assertEquals(OffTimerSelectorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The order matches the report dialog's list: position i picks reasons[i].
        String[] reasons = {"cantconnect", "interruptions", "badsoundquality", "toomanyads"};
        for (int i = 0; i < reasons.length; i++) {
            chooseMenuItem(activity.getString(R.string.station_action_title_report_error));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // OK stays disabled until a reason is picked, and the dialog closes after OK.
            assertFalse(ok.isEnabled());
            dialog.getListView().performItemClick(null, i, i);
            ok.performClick();
            assertFalse(dialog.isShowing());
        }
        // Reports reach the server asynchronously, so this waits until all four POST /fail lines
        // arrive.
        waitFor(() -> server.received().stream().filter(r -> r.startsWith("POST /fail")).count() == 4);
        for (String reason : reasons) {
            // Each report body must carry its quoted UserReport reason and the station's stream
            // URL.
            assertTrue(server.received().stream().anyMatch(r -> r.startsWith("POST /fail") && r.contains("\"UserReport::" + reason + "\"")
                    && r.contains(station.getUrl())));
        }

        chooseMenuItem(activity.getString(R.string.station_action_title_share_station));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The menu's share text holds the same stid parameter as the full-screen share.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("stid=" + station.getId()));
    }
}
