/*
 * Drives the alarm feature end to end under Robolectric. The drawer's alarm item opens
 * AlarmSetActivity, where a TimePickerDialog sets the hour and minute, a tap on a list row or a
 * search suggestion chooses the station, and the floating button schedules an exact RTC_WAKEUP
 * alarm, stores it in LocalDataManager and enables BootBroadcastReceiver. Other tests fire that
 * alarm through ShadowAlarmManager and then start PlayerService from the intent it queued, or send
 * BOOT_COMPLETED and cancel the alarm from the drawer. The server gets one extra station whose
 * stream it lacks, so one test can reach the failure path and the fallback ringtone. The
 * exact-alarm permission is granted before every test, and a PlayerService a test built is
 * destroyed after it.
 */
package com.lorlalor.radyokulesi.timer;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlalor.radyokulesi.AppTestBase;
import com.lorlalor.radyokulesi.activity.AlarmSetActivity;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.manager.AlarmBroadcastReceiver;
import com.lorlalor.radyokulesi.manager.BootBroadcastReceiver;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.PlayerController;
import com.lorlalor.radyokulesi.manager.PlayerService;

import net.bluespiresoftware.aRadioCat.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubserver.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alarm: set in AlarmSetActivity (from the drawer), fired by AlarmManager, cancelled in the drawer, restored at boot. */
public class AlarmTest extends AppTestBase {

    /**
     * Set only by startServiceAsAndroidWould, so it stays null in tests that never start the
     * player and stopService skips them.
     */
    private ServiceController<PlayerService> service;

    /** The server's data plus a station whose stream the server doesn't have. */
    @Override
    protected RadioServer startServer() throws Exception {
        // The shared data is copied into a fresh temp directory, so the extra station reaches only
        // this class's server and the files under stubs/server/data stay unchanged.
        Path data = Files.createTempDirectory("init");
        JsonObject init = JsonParser.parseString(Files.readString(Paths.get("stubs/server/data/init.json"))).getAsJsonObject();
        // Station 8 points at stream 99, which the server has no stream for; the fallback-ringtone
        // test chooses it by the name Sessiz FM.
        init.getAsJsonArray("stations").add(JsonParser.parseString(
                "{\"id\":8,\"name\":\"Sessiz FM\",\"url\":\"{base}/stream/99\",\"hits\":1,\"tags\":[1],\"prov\":6}"));
        Files.writeString(data.resolve("init.json"), init.toString());
        Files.copy(Paths.get("stubs/server/data/titles.json"), data.resolve("titles.json"));
        return RadioServer.start(0, data);
    }

    @Before
    public void exactAlarmsAllowed() {
        // Granted before every test, so only the steps that switch it off on purpose meet the
        // permission request.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /**
     * The shadow of the application's AlarmManager; the tests read, count and fire scheduled
     * alarms through it.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Tests expect ENABLED while an alarm is stored, and DISABLED once it has fired or been
     * cancelled.
     */
    private int bootReceiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootBroadcastReceiver.class));
    }

    private static DrawerLayout openDrawer(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so its menu can be used at once
        // without waiting for a slide.
        drawer.openDrawer(GravityCompat.START, false);
        idle(0);
        return drawer;
    }

    /** Robolectric draws no frames; a drawn frame would settle the drawer's slide (computeScroll). */
    private static void settle(DrawerLayout drawer) {
        // The clock moves forward before computeScroll, so the drawer's scroller has reached its
        // end when computeScroll reads it.
        idle(1000);
        drawer.computeScroll();
        idle(0);
    }

    private static String drawerAlarmTitle(MainActivity main) {
        // The drawer is opened only to read the title, for example "Alarm - Kapalı" or "Alarm -
        // 07:30". It is then closed and settled, so the next drawer action starts from a closed
        // drawer.
        DrawerLayout drawer = openDrawer(main);
        String title = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_alarm).getTitle().toString();
        drawer.closeDrawer(GravityCompat.START);
        settle(drawer);
        return title;
    }

    /**
     * Runs the alarm item as a tap would. With no alarm stored the tests expect it to start
     * AlarmSetActivity, and with one stored they expect a cancel confirmation dialog.
     */
    private static void chooseAlarmInDrawer(MainActivity main) {
        DrawerLayout drawer = openDrawer(main);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_alarm, 0);
        settle(drawer);
    }

    private static void pickTime(LocalTime time) {
        // Relies on AlarmSetActivity's time picker being the newest dialog; its positive button
        // hands the hour and minute to the activity.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(time.getHour(), time.getMinute());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static void tapStation(AlarmSetActivity screen, String name) {
        ListView list = screen.findViewById(android.R.id.list);
        // Only rows that are laid out are searched, so the station must be on screen. The clicked
        // position is the first visible position plus the child index: child 2 with first visible
        // 5 clicks position 7.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(firstText(list.getChildAt(i)).getText().toString())) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                // idle(100) gives the tap time to take effect, such as the row highlight and the
                // floating button becoming visible.
                idle(100);
                return;
            }
        }
        // A missing station fails here with its name, instead of failing later with a less clear
        // error.
        throw new AssertionError("no row " + name);
    }

    /** The rows StationView marks as the choice (the selected-station background). */
    private static List<String> chosenRows(AlarmSetActivity screen) {
        // The resolved colour is compared with each row's ColorDrawable; the cast assumes every
        // row background is a plain colour.
        int chosen = ContextCompat.getColor(screen, R.color.colorListViewSelectedStationBackground);
        ListView list = screen.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each list child wraps the StationView row as its first child, and that inner view
            // carries the background.
            View row = ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            if (((ColorDrawable) row.getBackground()).getColor() == chosen) names.add(firstText(row).getText().toString());
        }
        return names;
    }

    /** The view StationView adds to the chosen row (the row's own views all have ids). */
    private static View chosenRowIcon(AlarmSetActivity screen) {
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            // Only the last child is checked, since the chosen row's marker is added after the
            // row's own views. The method returns null when no row carries one.
            View last = row.getChildAt(row.getChildCount() - 1);
            if (last.getId() == View.NO_ID) return last;
        }
        return null;
    }

    /** The next time the clock shows this hour and minute (the alarm keeps the current milliseconds). */
    private static long nextOccurrence(LocalTime time) {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        // Takes today's date at the given hour and minute with zero seconds, and moves to tomorrow
        // if that is not after now. At 10:00:30 with 10:00, today's 10:00:00 has passed, so the
        // result is tomorrow at 10:00:00. At 23:59 with 00:01, the result is 00:01 tomorrow.
        ZonedDateTime at = now.with(time.withSecond(0).withNano(0));
        return (at.isAfter(now) ? at : at.plusDays(1)).toInstant().toEpochMilli();
    }

    private static String hhmm(LocalTime time) {
        // Zero-pads both fields, so 7:05 gives "07:05", the form used in the toast and drawer
        // texts.
        return String.format("%02d:%02d", time.getHour(), time.getMinute());
    }

    /** Goes through the drawer and AlarmSetActivity: time, station from the list, floating button. */
    private void setAlarm(MainActivity main, LocalTime time, String station) {
        chooseAlarmInDrawer(main);
        // The drawer tap only queues an intent and Robolectric does not launch it, so the activity
        // is built from that queued intent here.
        AlarmSetActivity screen = Robolectric.buildActivity(AlarmSetActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        pickTime(time);
        tapStation(screen, station);
        screen.findViewById(R.id.floating_action_button).performClick();
        idle(0);
        // A finishing screen means the alarm was accepted; callers read the schedule from alarms()
        // afterwards.
        assertTrue(screen.isFinishing());
    }

    private void startServiceAsAndroidWould() {
        Intent started;
        // Other services may have been started first; the loop discards their intents until it
        // finds PlayerService's.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!PlayerService.class.getName().equals(started.getComponent().getClassName()));
        // Creates the service from the queued intent and delivers onStartCommand with startId 1,
        // as the system does for a first start.
        service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
        idle(0);
    }

    /** The stream's threads run in real time, its timers on the main clock: both advance here. */
    private static void waitForPlayer(PlayerController.PlaybackState state) {
        // Stops after 600 rounds without failing, which is about 30 s of real time and 30 s of
        // looper time; callers assert the state themselves.
        for (int i = 0; i < 600 && PlayerController.getState() != state; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle(50);
        }
    }

    @Test
    public void alarmIsSetFromTheDrawerWithTheExactAlarmPermissionTheListAndSearch() {
        MainActivity main = launch().get();
        assertEquals("Alarm - Kapalı", drawerAlarmTitle(main));

        chooseAlarmInDrawer(main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmSetActivity.class.getName(), intent.getComponent().getClassName());
        // The permission is withdrawn just before the screen is created, so its first check finds
        // it missing, shows a toast and opens the system's exact-alarm settings for this package.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ActivityController<AlarmSetActivity> controller = Robolectric.buildActivity(AlarmSetActivity.class, intent).setup();
        AlarmSetActivity screen = controller.get();
        assertEquals("Alarm için izin gerekiyor", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Simulates returning from settings with the permission now granted: the activity stops,
        // restarts and resumes, and the check reports the grant.
        controller.pause().stop().restart().start().resume();
        assertEquals("Alarm izni verildi", ShadowToast.getTextOfLatestToast());

        // Two minutes ahead is normally later today. If it wraps past midnight, nextOccurrence
        // still lands on the right day.
        LocalTime time = LocalTime.now().plusMinutes(2);
        pickTime(time);
        assertEquals("Alarm zamanı: " + hhmm(time), ((TextView) screen.findViewById(R.id.alarm_time_textview)).getText().toString());
        View fab = screen.findViewById(R.id.floating_action_button);
        assertEquals(View.INVISIBLE, fab.getVisibility());
        // The floating button stays invisible until a station is chosen. The chosen row then gets
        // the selected background and the marker view.
        tapStation(screen, "Gece Caz");
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(Collections.singletonList("Gece Caz"), chosenRows(screen));
        // The marker must end at the row's right padding edge, and its centre must lie within one
        // pixel of the row's vertical middle.
        View icon = chosenRowIcon(screen);
        ViewGroup row = (ViewGroup) icon.getParent();
        assertEquals(row.getWidth() - row.getPaddingRight(), icon.getRight());
        assertEquals(row.getHeight() / 2f, (icon.getTop() + icon.getBottom()) / 2f, 1);

        // Search opens a SearchView whose suggestion ListView is found inside it. Suggestions
        // arrive only after the typed text is processed, so the test waits for a row before
        // clicking position 0, which moves the choice to Klasik Dalga.
        shadowOf(screen).clickMenuItem(R.id.action_search);
        ViewGroup search = screen.findViewById(R.id.search_view);
        ListView suggestions = find(search, ListView.class);
        find(search, EditText.class).setText("klasik");
        waitFor(() -> suggestions.getAdapter().getCount() > 0);
        suggestions.performItemClick(null, 0, 0);
        idle(100);
        assertEquals(Collections.singletonList("Klasik Dalga"), chosenRows(screen));

        // In power-save mode the button first shows a warning. The screen stays open until the
        // warning's positive button is pressed, and only then is the alarm set.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        fab.performClick();
        idle(0);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(screen.isFinishing());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Alarm " + hhmm(time) + " için kuruldu: Klasik Dalga", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);
        // Only the hour and minute were picked, so the trigger time is cut down to its minute
        // before comparing: 10:02:37.250 becomes 10:02:00.000.
        assertEquals(nextOccurrence(time), alarm.triggerAtTime - alarm.triggerAtTime % 60_000);
        assertEquals(AlarmBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // 4 is the id of Klasik Dalga, the last station chosen, not of Gece Caz, which was tapped
        // first.
        assertEquals(4, LocalDataManager.getAlarm(app).getStation().getId());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
        assertEquals("Alarm - " + hhmm(time), drawerAlarmTitle(main));
    }

    @Test
    public void alarmPlaysTheChosenStationWhenItFiresAndIsThenCleared() {
        MainActivity main = launch().get();
        // a time already past today; the clocks go forward (summer time) before it comes tomorrow
        TimeZone zone = TimeZone.getDefault();
        // Builds a UTC+3 zone whose summer time starts on the date 12 hours from now, at that hour
        // in standard time (day-of-week 0 selects an exact day of the month), and ends on the
        // first of the month six months later. Example: at 10:15 on 14 March the clocks jump at
        // 22:00 that day, before tomorrow's 10:13 alarm, so adding 24 hours would land an hour
        // off.
        ZonedDateTime change = ZonedDateTime.now(ZoneOffset.ofHours(3)).plusHours(12);
        TimeZone.setDefault(new SimpleTimeZone(3 * 3_600_000, "Test/Summer", change.getMonthValue() - 1,
                change.getDayOfMonth(), 0, change.getHour() * 3_600_000, (change.getMonthValue() + 5) % 12, 1, 0, 0));
        ShadowAlarmManager.ScheduledAlarm alarm;
        try {
            Calendar clock = Calendar.getInstance();
            // The current hour and minute minus two, so normally a time already past today: 10:00
            // gives 09:58, and the alarm must go to tomorrow.
            LocalTime time = LocalTime.of(clock.get(Calendar.HOUR_OF_DAY), clock.get(Calendar.MINUTE)).minusMinutes(2);
            setAlarm(main, time, "Gece Caz");
            alarm = alarms().peekNextScheduledAlarm();
            // Reading the trigger back in the test zone must give the picked hour and minute. That
            // holds only if scheduling keeps the wall-clock time across the one-hour jump.
            assertTrue(alarm.triggerAtTime > clock.getTimeInMillis());
            clock.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(time, LocalTime.of(clock.get(Calendar.HOUR_OF_DAY), clock.get(Calendar.MINUTE)));
        } finally {
            // The default zone is restored before firing, so the rest of the test and later tests
            // run in the original zone.
            TimeZone.setDefault(zone);
        }

        // Firing runs AlarmBroadcastReceiver; the test expects it to queue the PlayerService
        // start, which it then performs.
        alarms().fireAlarm(alarm);
        idle(0);
        startServiceAsAndroidWould();
        assertEquals("Gece Caz", PlayerController.getCurrentStation().getName());
        assertTrue(PlayerController.isPlayingOrLoading());
        assertNull(LocalDataManager.getAlarm(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
        assertEquals("Alarm - Kapalı", drawerAlarmTitle(main));
        // Playing or loading is already true right after the start, but reaching PLAYING needs the
        // stream's real-time threads, hence the wait.
        waitForPlayer(PlayerController.PlaybackState.PLAYING);
        assertEquals(PlayerController.PlaybackState.PLAYING, PlayerController.getState());
    }

    @Test
    public void alarmStationThatCannotPlayRingsTheFallbackRingtone() {
        // the device: a default ringtone that plays for 2 s, the alarm volume up
        Uri tone = Uri.parse("content://media/internal/audio/media/1");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, tone);
        // Every media source reports a 2000 ms duration, so the shadow completes playback 2 s
        // after start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer created from here on; the last one created is taken as the
        // ringtone.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);

        MainActivity main = launch().get();
        // Sessiz FM is the station added in startServer, whose stream cannot play.
        setAlarm(main, LocalTime.now().plusMinutes(5), "Sessiz FM");
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle(0);
        startServiceAsAndroidWould();
        // The station's failure shows as ERROR, the state in which the ringtone is expected to
        // play.
        waitForPlayer(PlayerController.PlaybackState.ERROR);
        assertEquals(PlayerController.PlaybackState.ERROR, PlayerController.getState());
        MediaPlayer ringtone = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringtone).getState());
        // Timing trace: the 2 s tone has completed by 2.5 s and is playing again by 3.5 s. After
        // 20 more seconds it has completed and is not playing again.
        idle(2500);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(ringtone).getState());
        idle(1000);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringtone).getState());
        idle(20_000);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(ringtone).getState());
        assertNull(LocalDataManager.getAlarm(app));
        // No request starting with POST /fail may reach the server during this failed alarm.
        assertTrue(server.received().stream().noneMatch(request -> request.startsWith("POST /fail")));
    }

    @Test
    public void alarmIsCancelledFromTheDrawerAndIsSetAgainAfterAReboot() {
        MainActivity main = launch().get();
        LocalTime time = LocalTime.now().plusMinutes(30);
        setAlarm(main, time, "Deniz FM");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();

        // a reboot loses the device's alarms
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        // Booting makes BootBroadcastReceiver schedule the stored alarm again, with the same
        // trigger time as before.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        List<ShadowAlarmManager.ScheduledAlarm> again = alarms().getScheduledAlarms();
        assertEquals(1, again.size());
        assertEquals(alarm.triggerAtTime, again.get(0).triggerAtTime);
        // 1 is the id of Deniz FM, the station this alarm was set with.
        assertEquals(1, LocalDataManager.getAlarm(app).getStation().getId());

        // With an alarm stored, the drawer item asks for confirmation instead of opening
        // AlarmSetActivity. The negative button keeps the alarm, and the positive button removes
        // it, its storage and the boot receiver.
        chooseAlarmInDrawer(main);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(1, alarms().getScheduledAlarms().size());
        chooseAlarmInDrawer(main);
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Alarm iptal edildi", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(LocalDataManager.getAlarm(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
        assertEquals("Alarm - Kapalı", drawerAlarmTitle(main));
    }

    @Test
    public void alarmScreenClosesWithoutPermissionOrTimeAndWantsAStation() {
        launch();
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Built without an intent. The resume after the restart still finds no permission, so the
        // screen shows a toast and finishes.
        ActivityController<AlarmSetActivity> refused = Robolectric.buildActivity(AlarmSetActivity.class).setup();
        refused.pause().stop().restart().start().resume();
        assertEquals("Alarm izni alınamadı", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.get().isFinishing());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmSetActivity noTime = Robolectric.buildActivity(AlarmSetActivity.class).setup().get();
        // Cancelling the time picker without a time closes the screen.
        ShadowDialog.getLatestDialog().cancel();
        idle(0);
        assertTrue(noTime.isFinishing());

        AlarmSetActivity noStation = Robolectric.buildActivity(AlarmSetActivity.class).setup().get();
        pickTime(LocalTime.of(7, 30));
        // performClick runs the button's handler even though it is not visible before a station is
        // chosen. With no station it shows a Snackbar, stays open and schedules nothing.
        noStation.findViewById(R.id.floating_action_button).performClick();
        idle(0);
        assertEquals("Alarmı kurmak için bir radyo seçin",
                ((TextView) noStation.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertFalse(noStation.isFinishing());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /**
     * Depth-first, in child order. Each child's own type is tested before its subtree is searched,
     * and null is returned when no view matches.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) return type.cast(child);
            T found = child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) return found;
        }
        return null;
    }
}
