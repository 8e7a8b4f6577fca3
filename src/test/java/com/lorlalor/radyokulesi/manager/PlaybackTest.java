/*
 * Drives the app end to end under Robolectric. Each test launches MainActivity against a local
 * RadioServer that serves four stations and two stream titles, taps a station, and then builds the
 * PlayerService that the app asked Android to start. It then steps fake time until
 * PlayerController reaches an expected state. StateLog collects playing-state events between
 * start() and quitPlayer(), and requests() counts only server requests logged since start().
 * Inputs are notification actions, media-button broadcasts, reflective calls on the media
 * session's binder, audio-focus callbacks and preference changes. Assertions read controller
 * state, notification text, locks, audio focus, ExoPlayer volume and the server's request log.
 */
package com.lorlalor.radyokulesi.manager;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lorlalor.radyokulesi.AppTestBase;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.manager.PlayerController.PlaybackState;
import com.lorlalor.radyokulesi.model.Station;

import net.bluespiresoftware.aRadioCat.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import stubserver.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback from the app's start: MainActivity's list starts PlayerService, which plays the
 * replacement server's WAV streams with ExoPlayer; Robolectric's AudioTrack is the device's output.
 */
public class PlaybackTest extends AppTestBase {

    /**
     * Most recent PlayerService built by startRequestedService. It stays null when a test started
     * no service, and quitPlayer then skips the service teardown.
     */
    private ServiceController<PlayerService> service;
    /**
     * Size of the server's received log when start() ran; requests() uses it as the offset, so
     * earlier entries in the log are left out.
     */
    private int requestsBefore;
    /**
     * Registered on the default EventBus in start() and unregistered in quitPlayer(), so only
     * events between the two are recorded.
     */
    private final StateLog states = new StateLog();

    public static class StateLog {
        final List<PlaybackState> seen = new ArrayList<>();

        @Subscribe
        public void onEvent(EventMessage e) {
            // Records PlayerController.getState() as read when the event is delivered, not a value
            // carried by the event. Other messages are ignored. One tap that plays yields
            // [LOADING, PLAYING].
            if (e.getMessage().equals("EVENT_PLAYING_STATE_CHANGED")) seen.add(PlayerController.getState());
        }
    }

    @Override
    protected RadioServer startServer() throws Exception {
        // Hits 5, 1, 3 and 9 give the popularity order Delta HD, Alfa FM, Gama Kayıp, Beta Radyo
        // that the wrap-around test checks. Gama Kayıp points at /stream/99, which the failure
        // tests expect to fail. Delta HD's extras vhb:1 goes with the confirmation dialog in the
        // high-bitrate test. The second argument holds two stream titles, and the metadata test
        // expects the last one, "Blue - Night".
        return serve("{\"stations\":["
                + "{\"id\":1,\"name\":\"Alfa FM\",\"url\":\"{base}/stream/1\",\"hits\":5,\"tags\":[1],\"prov\":6},"
                + "{\"id\":2,\"name\":\"Beta Radyo\",\"url\":\"{base}/stream/2\",\"hits\":1,\"tags\":[1],\"prov\":6},"
                + "{\"id\":3,\"name\":\"Gama Kayıp\",\"url\":\"{base}/stream/99\",\"hits\":3,\"tags\":[1],\"prov\":6},"
                + "{\"id\":4,\"name\":\"Delta HD\",\"url\":\"{base}/stream/4\",\"hits\":9,\"tags\":[1],\"prov\":6,\"extras\":{\"vhb\":1}}],"
                + "\"tags\":[{\"id\":1,\"name\":\"Pop\",\"count\":4}],"
                + "\"provinceGroups\":[{\"id\":1,\"name\":\"Türkiye\",\"provs\":[{\"id\":6,\"name\":\"Ankara\",\"count\":4}]}],"
                + "\"storeUrl\":\"{base}/app\"}", "[\"Ayla - Sabah\",\"Blue - Night\"]");
    }

    @After
    public void quitPlayer() {
        EventBus.getDefault().unregister(states);
        // Teardown runs only if a tap or button actually built a service. The controller is told
        // to quit before the ServiceController destroys the service.
        if (service != null) {
            PlayerController.quitPlayerService();
            service.destroy();
        }
    }

    private MainActivity start() {
        // Registered before launch so the first LOADING event is not missed.
        EventBus.getDefault().register(states);
        // Snapshot taken before launch, so requests made by the launch itself are counted by
        // requests().
        requestsBefore = server.received().size();
        return launch().get();
    }

    /** What the server received since this test started. */
    private List<String> requests(String prefix) {
        List<String> all = server.received();
        // Keeps only entries after the snapshot whose text starts with the prefix. For example,
        // "GET /stream" matches every stream request, whatever the station id.
        return all.subList(requestsBefore, all.size()).stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
    }

    /** Taps a station in the main list; Android would start the service that the app asks for. */
    private void tap(MainActivity activity, String name) {
        ListView list = activity.findViewById(android.R.id.list);
        // The position is the name's index in the adapter order, which follows the current sort.
        int position = shown(activity).indexOf(name);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // Robolectric records service starts but never runs them, so the service the click
        // requested is built here.
        startRequestedService();
    }

    /** The stations of the main list, in the order shown. */
    private static List<String> shown(MainActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((Station) list.getItemAtPosition(i)).getName());
        return names;
    }

    /**
     * Lets fake time pass in steps while the app's real threads run: ExoPlayer's loading thread
     * runs for real, its playback thread's timed work and the main looper as fake time passes.
     */
    static void idleUntil(BooleanSupplier condition, long stepMillis) {
        // At most 200 rounds. Each sleeps 50 ms of real time so background threads make progress,
        // then advances fake time by stepMillis. waitForState thus allows about 10 s of fake time,
        // and the hit tests with 10000 ms steps allow 2000 s.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle(stepMillis);
        }
        // Reached either when the condition turns true or after 200 rounds; in the second case the
        // test fails with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private void startRequestedService() {
        ServiceController<PlayerService> started = startRequestedService(app);
        // Keeps the previous controller when the app requested no new start, for example when a
        // dialog appears instead of playback.
        if (started != null) service = started;
    }

    /** Creates the PlayerService that the app asked Android to start, as Android would. */
    static ServiceController<PlayerService> startRequestedService(Application app) {
        ServiceController<PlayerService> started = null;
        // Drains every pending start intent. Non-PlayerService intents are discarded, and if
        // several PlayerService intents are pending, each is built and the last one is returned.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(PlayerService.class.getName())) {
                // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand, as Android
                // would on a first start.
                started = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
            }
        }
        return started;
    }

    static void waitForState(PlaybackState state) {
        // Polls in 50 ms fake-time steps, so the wait lasts at most 200 rounds.
        idleUntil(() -> PlayerController.getState() == state, 50);
    }

    private Notification notification() {
        // Shadow record of the last notification passed to startForeground; later tests read its
        // text and actions even after playback stops.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void send(Notification.Action action) throws Exception {
        // Sending the PendingIntent only queues it; idle(100) lets the main looper deliver it
        // before the caller asserts.
        action.actionIntent.send();
        idle(100);
    }

    private String current() {
        return PlayerController.getCurrentStation().getName();
    }

    /** Plays the system's part for the media session: a controller's call reaches the session's binder. */
    private static void sessionCall(String method, Object... args) throws Exception {
        // Reads the private static session from MediaSessionManager, then the framework session's
        // callback binder stub, so calls take the same path a system controller's would.
        MediaSessionCompat session = ReflectionHelpers.getStaticField(MediaSessionManager.class, "mediaSession");
        Object stub = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        // Three fixed caller values are placed before the given arguments.
        Object[] all = new Object[args.length + 3];
        all[0] = "com.android.systemui";
        all[1] = 1;
        all[2] = 1000;
        System.arraycopy(args, 0, all, 3, args.length);
        for (Method m : stub.getClass().getMethods()) {
            // Overloads are told apart by name and parameter count only. For example,
            // onPlayFromMediaId("1", null) needs a five-parameter method.
            if (m.getName().equals(method) && m.getParameterCount() == all.length) m.invoke(stub, all);
        }
        idle(100);
    }

    private static MediaMetadataCompat sessionMetadata() {
        MediaSessionCompat session = ReflectionHelpers.getStaticField(MediaSessionManager.class, "mediaSession");
        // The metadata last set on the session, read from the compat implementation's private
        // fields.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
    }

    /** A headset or Bluetooth key; 0 sends the button intent without a key, as a session restart does. */
    private void mediaButton(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(app, PlayerService.MediaButtonIntentReceiver.class));
        // With keyCode 0 the intent carries no EXTRA_KEY_EVENT at all.
        if (keyCode != 0) intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        app.sendBroadcast(intent);
        idle(100);
        // The receiver may ask to start the service, so a pending start is picked up as after a
        // tap.
        startRequestedService();
    }

    private float volume() {
        // Reaches the ExoPlayer through the service's private streamingMethod field; the focus
        // test expects 0 when ducked and 1 otherwise.
        ExoPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "streamingMethod"), "player");
        return player.getVolume();
    }

    @Test
    public void stationFromTheListPlaysInTheForegroundAndStops() {
        // commit() writes synchronously, so the setting is in place before the service starts and
        // takes the extra wake lock checked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_enable_extra_wake_lock", true).commit();
        AtomicInteger audioBytes = new AtomicInteger();
        // Counts bytes written to Robolectric's AudioTrack, which shows that decoded audio reached
        // the output and not just a state change.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> audioBytes.addAndGet(bytes.length));
        MainActivity activity = start();

        tap(activity, "Alfa FM");
        waitForState(PlaybackState.PLAYING);

        // Exactly two state events: one for loading and one for playing, with no repeats.
        assertEquals(Arrays.asList(PlaybackState.LOADING, PlaybackState.PLAYING), states.seen);
        assertEquals(1, requests("GET /stream/1").size());
        idleUntil(() -> audioBytes.get() > 0, 50);
        // The notification id is asserted as it stands.
        assertEquals(198811, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Alfa FM", String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE)));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(wakeLock.isHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);

        // The stop takes effect synchronously; the asserts below run without any idle.
        activity.findViewById(R.id.now_playing_playpause_button).performClick();

        assertEquals(PlaybackState.STOPPED, PlayerController.getState());
        assertEquals(app.getString(R.string.playing_state_stopped), text(notification()));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(wakeLock.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        // Abandoning focus must pass the same listener that requested it, or the system would keep
        // the request.
        assertSame(shadowOf(audio).getLastAudioFocusRequest().listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void nextAndPreviousFromTheNotificationAndTheSession() throws Exception {
        MainActivity activity = start();
        tap(activity, "Alfa FM");
        waitForState(PlaybackState.PLAYING);

        // The tests use action 0 as previous, 1 as play/pause and 2 as next. In the default list
        // order, Beta Radyo follows Alfa FM.
        send(notification().actions[2]);
        assertEquals("Beta Radyo", current());
        waitForState(PlaybackState.PLAYING);
        send(notification().actions[0]);
        assertEquals("Alfa FM", current());
        waitForState(PlaybackState.PLAYING);

        sessionCall("onNext");
        assertEquals("Beta Radyo", current());
        waitForState(PlaybackState.PLAYING);
        sessionCall("onPrevious");
        assertEquals("Alfa FM", current());
        waitForState(PlaybackState.PLAYING);
        // Beta Radyo's stream was fetched twice: once after the notification's next and once after
        // the session's onNext.
        assertEquals(2, requests("GET /stream/2").size());
    }

    @Test
    public void nextAndPreviousFollowTheShownListAndWrapAround() throws Exception {
        MainActivity activity = start();
        tap(activity, "Alfa FM");
        waitForState(PlaybackState.PLAYING);
        // Play/pause while playing stops, so the navigation below runs while stopped.
        send(notification().actions[1]);

        // Stopped, the player stays stopped; the list wraps at both ends.
        send(notification().actions[0]);
        // Previous from the first entry wraps to the last one.
        assertEquals("Delta HD", current());
        send(notification().actions[2]);
        assertEquals("Alfa FM", current());
        assertEquals(PlaybackState.STOPPED, PlayerController.getState());
        // Moving through the list while stopped fetches no stream; only the first tap's request
        // exists.
        assertEquals(1, requests("GET /stream").size());

        // Sorted by popularity, the list and so next and previous follow the hit counts.
        shadowOf(activity).clickMenuItem(R.id.action_change_sorting_order);
        idle(100);
        try {
            assertEquals(Arrays.asList("Delta HD", "Alfa FM", "Gama Kayıp", "Beta Radyo"), shown(activity));
            send(notification().actions[2]);
            // In popularity order, the entry after Alfa FM is Gama Kayıp.
            assertEquals("Gama Kayıp", current());
        } finally {
            // Toggled back in finally, so the order is restored even when an assertion above
            // fails.
            shadowOf(activity).clickMenuItem(R.id.action_change_sorting_order);
        }
    }

    @Test
    public void streamTitleReachesTheControllerTheNotificationAndTheSession() {
        MainActivity activity = start();
        tap(activity, "Alfa FM");
        waitForState(PlaybackState.PLAYING);
        // The title comes from the stream after playback starts, so it is awaited separately.
        waitFor(() -> PlayerController.getMetadata() != null);

        // The latest of the two served titles is expected.
        assertEquals("Blue - Night", PlayerController.getMetadata());
        // While playing with a title, the state label is the title instead of a generic playing
        // text.
        assertEquals("Blue - Night", PlayerController.getStateLabel(app, PlaybackState.PLAYING));
        assertEquals("Blue - Night", text(notification()));
        assertEquals("Blue - Night", sessionMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Alfa FM", sessionMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
    }

    @Test
    public void notificationPlayPauseTogglesAndSwipingQuits() throws Exception {
        MainActivity activity = start();
        tap(activity, "Alfa FM");
        waitForState(PlaybackState.PLAYING);

        // Three presses: stop, play, then stop again, so the notification ends up out of the
        // foreground.
        send(notification().actions[1]);
        assertEquals(PlaybackState.STOPPED, PlayerController.getState());
        send(notification().actions[1]);
        waitForState(PlaybackState.PLAYING);
        send(notification().actions[1]);
        assertEquals(PlaybackState.STOPPED, PlayerController.getState());

        // Out of the foreground, the notification can be swiped away.
        notification().deleteIntent.send();
        idle(100);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());
    }

    @Test
    public void mediaButtonsAndSessionCallbacksControlPlayback() throws Exception {
        MainActivity activity = start();
        tap(activity, "Alfa FM");
        waitForState(PlaybackState.PLAYING);

        mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(PlaybackState.STOPPED, PlayerController.getState());
        // The headset hook while stopped resumes the same station.
        mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        waitForState(PlaybackState.PLAYING);
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Beta Radyo", current());
        waitForState(PlaybackState.PLAYING);

        sessionCall("onPause");
        assertEquals(PlaybackState.STOPPED, PlayerController.getState());
        sessionCall("onPlay");
        waitForState(PlaybackState.PLAYING);
        sessionCall("onStop");
        assertEquals(PlaybackState.STOPPED, PlayerController.getState());
        // "1" is Alfa FM's station id; the extras are null.
        sessionCall("onPlayFromMediaId", "1", null);
        assertEquals("Alfa FM", current());
        waitForState(PlaybackState.PLAYING);
        // The lower-case query "beta" is expected to match Beta Radyo.
        sessionCall("onPlayFromSearch", "beta", null);
        assertEquals("Beta Radyo", current());
        waitForState(PlaybackState.PLAYING);
        // The two trailing values fill the stub's remaining parameters, so the intent reaches
        // onMediaButton with a play/pause key while playing.
        sessionCall("onMediaButton", new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)), 0, null);
        assertEquals(PlaybackState.STOPPED, PlayerController.getState());
        // A keyless button intent while stopped resumes playback.
        mediaButton(0);
        waitForState(PlaybackState.PLAYING);
    }

    @Test
    public void audioFocusUnpluggingAndTaskRemoval() throws Exception {
        // As in a new process: the focus listener made on the first request holds this test's app.
        ReflectionHelpers.setStaticField(AudioFocusManager.class, "instance", null);
        MainActivity activity = start();
        tap(activity, "Alfa FM");
        waitForState(PlaybackState.PLAYING);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener the app passed with its focus request; calling it simulates the system's
        // focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        // Transient loss mutes the player to volume 0 and regaining focus restores 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(0f, volume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, volume(), 0f);
        // With this setting on, transient loss leaves the volume at 1.
        setting("setting_no_ducking_on_audiofocus_loss", true);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(1f, volume(), 0f);
        // Permanent loss stops playback whatever the ducking setting is.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlaybackState.STOPPED, PlayerController.getState());

        // Replays the current station, Alfa FM. false is passed as in the rest of this test.
        PlayerController.beginPlayingCurrentStation(false);
        waitForState(PlaybackState.PLAYING);
        setting("setting_stop_playback_when_unplugged", false);
        // With the setting off, becoming noisy leaves playback running.
        unplug();
        assertEquals(PlaybackState.PLAYING, PlayerController.getState());
        setting("setting_stop_playback_when_unplugged", true);
        unplug();
        assertEquals(PlaybackState.STOPPED, PlayerController.getState());

        PlayerController.beginPlayingCurrentStation(false);
        waitForState(PlaybackState.PLAYING);
        // Removing the task keeps playing by default; with setting_stop_playback_when_killed on,
        // it stops and the service stops itself.
        service.get().onTaskRemoved(new Intent());
        assertEquals(PlaybackState.PLAYING, PlayerController.getState());
        setting("setting_stop_playback_when_killed", true);
        service.get().onTaskRemoved(new Intent());
        assertEquals(PlaybackState.STOPPED, PlayerController.getState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private void setting(String key, boolean value) {
        // commit() rather than apply(), so the value is stored before the next callback reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    private void unplug() {
        // The broadcast Android sends when headphones are unplugged.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(100);
    }

    @Test
    public void failingStreamIsRetriedThenErroredAndReported() {
        MainActivity activity = start();
        tap(activity, "Gama Kayıp");
        // /stream/99 never plays, so the state ends in ERROR once retries run out.
        waitForState(PlaybackState.ERROR);

        // 4 attempts by the app (1 + 3 retries), each of which ExoPlayer loads 4 times (1 + 3 retries).
        assertEquals(16, requests("GET /stream/99").size());
        assertEquals(app.getString(R.string.playing_state_errored), text(notification()));
        // The failure report is posted asynchronously, so it is awaited.
        waitFor(() -> requests("POST /fail").size() == 1);
        String report = requests("POST /fail").get(0);
        assertTrue(report, report.contains("\"name\":\"Gama Kayıp\"") && report.contains("/stream/99\""));
    }

    @Test
    public void failingStreamWithoutANetworkIsNotRetried() {
        MainActivity activity = start();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app makes one attempt and does not retry it. ExoPlayer's own
        // four loads give 4 requests, and the notification asks to check the connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(activity, "Gama Kayıp");
        waitForState(PlaybackState.ERROR);

        assertEquals(4, requests("GET /stream/99").size());
        assertEquals(app.getString(R.string.playing_state_check_connection), text(notification()));
    }

    @Test
    public void hitsAreSentToTheServerAndRetriedAfterAFailure() throws Exception {
        MainActivity activity = start();
        tap(activity, "Alfa FM");
        waitForState(PlaybackState.PLAYING);
        PlayerController.stopPlaying();
        // Steps fake time 10000 ms per round until a batch holding station 1's hit arrives.
        idleUntil(() -> requests("POST /hits").stream().anyMatch(r -> r.contains("{\"s\":1,")), 10000);

        // The next batch fails (nothing answers), and is sent again 10 s later.
        useServer("http://127.0.0.1:1");
        // Playback uses the stream URL already loaded from the real server; only the hits go to
        // the dead address.
        tap(activity, "Beta Radyo");
        waitForState(PlaybackState.PLAYING);
        PlayerController.stopPlaying();
        // 60 s of fake time lets the batch fire and fail. The real sleep gives the failing
        // request's thread time to finish, and idle(0) runs the resulting callbacks.
        idle(60000);
        Thread.sleep(1000);
        idle(0);
        // With the server restored, the retry after the failure reaches it carrying station 2's
        // hit.
        useServer(server.baseUrl());
        idleUntil(() -> requests("POST /hits").stream().anyMatch(r -> r.contains("{\"s\":2,")), 1000);
        // The failed attempt never reached the server, so exactly two hits POSTs arrive: one per
        // batch.
        assertEquals(2, requests("POST /hits").size());
    }

    @Test
    public void tenHitsGoAtOnceAndHitsAddedMeanwhileGoNext() {
        start();
        LogBag bag = new LogBag();
        // Ten hits with ids 101 to 110, then an eleventh, 111, right after.
        for (int i = 1; i <= 10; i++) bag.addHit(100 + i, new Date());
        bag.addHit(111, new Date());
        // The first batch holds exactly the first ten hits; 111 must wait for the next batch.
        waitFor(() -> ownBatches().size() == 1);
        assertEquals(IntStream.rangeClosed(101, 110).boxed().collect(Collectors.toList()), ownBatches().get(0));

        // Stepping fake time releases the second batch, which holds only 111.
        idleUntil(() -> ownBatches().size() == 2, 10000);
        assertEquals(Collections.singletonList(111), ownBatches().get(1));
    }

    /** The station ids of each batch the server received from this test's own LogBag (ids over 100). */
    private List<List<Integer>> ownBatches() {
        List<List<Integer>> batches = new ArrayList<>();
        for (String r : requests("POST /hits")) {
            List<Integer> ids = new ArrayList<>();
            // The body is parsed from the first '{', so the request text before it is skipped;
            // each hit's "s" value is a station id.
            for (JsonElement hit : JsonParser.parseString(r.substring(r.indexOf('{'))).getAsJsonObject().getAsJsonArray("hits")) {
                ids.add(hit.getAsJsonObject().get("s").getAsInt());
            }
            // Batches with only the app's own station ids (1 to 4) are skipped, which leaves the
            // hits this test added.
            if (ids.stream().anyMatch(id -> id > 100)) batches.add(ids);
        }
        return batches;
    }

    @Test
    public void veryHighBitrateStationAsksBeforePlaying() {
        MainActivity activity = start();
        tap(activity, "Delta HD");
        // The tap shows a confirmation dialog instead of starting playback.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming starts Delta HD.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForState(PlaybackState.PLAYING);

        tap(activity, "Alfa FM");
        waitForState(PlaybackState.PLAYING);
        // The dialog appears again on a later tap; one confirmation is not remembered.
        tap(activity, "Delta HD");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Declining leaves the player stopped, even though Alfa FM was playing before the tap.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(PlaybackState.STOPPED, PlayerController.getState());
    }
}
