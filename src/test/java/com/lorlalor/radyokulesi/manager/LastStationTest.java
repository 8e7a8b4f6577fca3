/*
 * Checks that the last-played station and the listening history survive app launches, and what a
 * launch or a bare play key does with them. Each test starts by clearing PlayerController's
 * current station and LocalDataManager's static history field, as a new process would. Stored
 * state is then read back from storage rather than from memory. A stub server serves StartTest's
 * two stations, and counting its GET /stream/2 lines shows whether Beta Radyo was really streamed.
 * When a test starts PlayerService, quitPlayer tears it down after the test.
 */
package com.lorlalor.radyokulesi.manager;

import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.lorlalor.radyokulesi.AppTestBase;
import com.lorlalor.radyokulesi.model.Station;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.lorlalor.radyokulesi.StartTest;

import stubserver.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The last station and the listening history, across launches. */
public class LastStationTest extends AppTestBase {

    /**
     * Set only by waitForPlaying; it stays null in tests that never play, so quitPlayer does
     * nothing for them.
     */
    private ServiceController<PlayerService> service;

    @Override
    protected RadioServer startServer() throws Exception {
        return serve(StartTest.TWO_STATIONS, "[\"A - B\"]");
    }

    /** Each test is a new process: nothing selected, no history read yet. */
    @Before
    public void newProcess() {
        PlayerController.currentStation = null;
        // Nulling the cached history through reflection makes the next history read go to storage;
        // the history test calls this mid-test to prove the entries persisted.
        ReflectionHelpers.setStaticField(LocalDataManager.class, "listeningHistory", null);
    }

    @After
    public void quitPlayer() {
        if (service != null) {
            // The player is told to quit through PlayerController before the Robolectric service
            // is destroyed.
            PlayerController.quitPlayerService();
            service.destroy();
        }
    }

    /** A previous session played Beta Radyo. */
    private void playedBefore() {
        // Built from JSON pointing at the stub server's /stream/2, so replaying it shows up as a
        // GET /stream/2 line; its id 2 is what getLastPlayedStationId must later return.
        Station beta = new Gson().fromJson("{\"id\":2,\"name\":\"Beta Radyo\",\"url\":\"" + server.baseUrl() + "/stream/2\"}", Station.class);
        LocalDataManager.saveLastPlayedStation(app, beta);
    }

    private void waitForPlaying() {
        // Returns null when no PlayerService start was requested, which the first test asserts.
        service = PlaybackTest.startRequestedService(app);
        PlaybackTest.waitForState(PlayerController.PlaybackState.PLAYING);
    }

    private long betaStreamRequests() {
        // Counts exact request lines, so a count one above the earlier baseline means exactly one
        // new connection to Beta's stream.
        return server.received().stream().filter(r -> r.equals("GET /stream/2")).count();
    }

    /**
     * With uniqueOnly true, repeated stations collapse to their first place, so Alfa, Beta, Alfa
     * reads back as Alfa, Beta.
     */
    private List<String> history(boolean uniqueOnly) {
        List<String> names = new ArrayList<>();
        for (Station s : LocalDataManager.getUserListeningHistoryStations(app, uniqueOnly)) names.add(s.getName());
        return names;
    }

    @Test
    public void lastStationIsRestoredAtLaunchButNotPlayedWithoutAutoplay() {
        playedBefore();
        launch();

        assertEquals("Beta Radyo", PlayerController.getCurrentStation().getName());
        assertEquals(PlayerController.PlaybackState.STOPPED, PlayerController.getState());
        // Restored but idle: no service start was even requested.
        assertNull(PlaybackTest.startRequestedService(app));
    }

    @Test
    public void autoplayOnLaunchPlaysTheLastStationAndThePlayIsRemembered() {
        playedBefore();
        // commit() writes synchronously, so the setting is stored before launch reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_autoplay_on_launch", true).commit();
        long streams = betaStreamRequests();
        launch();
        waitForPlaying();

        assertEquals("Beta Radyo", PlayerController.getCurrentStation().getName());
        assertEquals(streams + 1, betaStreamRequests());
        assertEquals(Collections.singletonList("Beta Radyo"), history(false));
        // The -1 default would be returned if no last station had been saved.
        assertEquals(2, LocalDataManager.getLastPlayedStationId(app, -1));
    }

    @Test
    public void playButtonWithNoStationPlaysTheLastOne() {
        playedBefore();
        long streams = betaStreamRequests();

        // A media PLAY key delivered straight to the service's receiver while no station is
        // current.
        Intent play = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(app, PlayerService.MediaButtonIntentReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        app.sendBroadcast(play);
        // Lets the broadcast be handled before the requested service start is looked for.
        idle(100);
        waitForPlaying();

        assertEquals("Beta Radyo", PlayerController.getCurrentStation().getName());
        assertEquals(streams + 1, betaStreamRequests());
    }

    @Test
    public void historyKeepsFiftyNewestSkipsQuickRepeatsAndOutlivesTheProcess() {
        launch();
        Station alfa = DataManager.getStationById(1);
        Station beta = DataManager.getStationById(2);
        long t = new Date().getTime();

        LocalDataManager.addToUserListeningHistory(app, alfa, new Date(t));
        // Alfa again two seconds after Alfa is a quick repeat and is not recorded, while Alfa
        // after Beta at t+4000 is, leaving three entries.
        LocalDataManager.addToUserListeningHistory(app, alfa, new Date(t + 2000));
        LocalDataManager.addToUserListeningHistory(app, beta, new Date(t + 3000));
        LocalDataManager.addToUserListeningHistory(app, alfa, new Date(t + 4000));
        assertEquals(Arrays.asList("Alfa FM", "Beta Radyo", "Alfa FM"), history(false));
        assertEquals(Arrays.asList("Alfa FM", "Beta Radyo"), history(true));

        // Fifty Betas ten seconds apart are not quick repeats, so 53 entries exist and only the
        // newest 50, all Beta, are kept.
        for (int i = 1; i <= 50; i++) LocalDataManager.addToUserListeningHistory(app, beta, new Date(t + 10000 * i));
        assertEquals(Collections.nCopies(50, "Beta Radyo"), history(false));

        // Drops the in-memory history, so the next read must come from storage.
        newProcess();
        assertEquals(Collections.nCopies(50, "Beta Radyo"), history(false));
    }
}
