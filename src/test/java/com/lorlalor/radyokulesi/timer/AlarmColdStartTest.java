/*
 * Schedules an alarm for a station taken from the stub data file and fires it through
 * Robolectric's AlarmManager shadow while DataManager holds no stations. It then builds the
 * PlayerService that the alarm asked Android to start. The test expects the alarm's station to be
 * current and playback to move from LOADING to PLAYING, and the stored alarm to be cleared
 * afterwards.
 */
package com.lorlalor.radyokulesi.timer;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.lorlalor.radyokulesi.AppTestBase;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.PlayerController;
import com.lorlalor.radyokulesi.manager.PlayerService;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.model.Station;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** An alarm fires while no activity of the app runs and no init data is loaded (a fresh process). */
public class AlarmColdStartTest extends AppTestBase {

    @Test
    public void alarmPlaysItsStationInAFreshProcess() throws Exception {
        // the alarm as AlarmSetActivity leaves it, for a station of the server's data
        String json = JsonParser.parseString(Files.readString(Paths.get("stubs/server/data/init.json")))
                .getAsJsonObject().getAsJsonArray("stations").get(2).toString().replace("{base}", server.baseUrl());
        // The {base} placeholder is replaced first, so the stream URL points at this test's
        // server.
        Station station = new Gson().fromJson(json, Station.class);
        SessionManager.scheduleAlarm(app, new LocalDataManager.Alarm(station, System.currentTimeMillis() + 60_000));
        // Precondition for a fresh process: no station data is loaded.
        assertFalse(DataManager.hasStations());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires the alarm just scheduled, without waiting for its time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle(0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
        idle(0);
        // The station at index 2 of the data file is expected to be Gece Caz.
        assertEquals("Gece Caz", PlayerController.getCurrentStation().getName());
        // Up to 300 rounds, each with 50 ms of real sleep and 50 ms of fake time, until LOADING
        // ends.
        for (int i = 0; i < 300 && PlayerController.getState() == PlayerController.PlaybackState.LOADING; i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertEquals(PlayerController.PlaybackState.PLAYING, PlayerController.getState());
        // The alarm is one-shot: nothing is stored after it fires.
        assertNull(LocalDataManager.getAlarm(app));
        service.destroy();
    }
}
