/*
 * Tests the inactivity reminders that InactivityPokeNotificationScheduler enqueues as unique
 * WorkManager work named PokeNotificationUniqueWork. Before each test a test WorkManager is set up
 * whose workers run on one background thread. runReminder uses the test driver to mark a pending
 * item's initial delay as met, then waits for the notification it posts. The server serves copies
 * of the stub init and titles files, and the second test edits its copy to turn reminders off.
 */
package com.lorlalor.radyokulesi.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.lorlalor.radyokulesi.AppTestBase;
import com.lorlalor.radyokulesi.API.ServiceManager;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.PlayerController;
import com.lorlalor.radyokulesi.manager.localnotifications.InactivityPokeNotificationScheduler;

import net.bluespiresoftware.aRadioCat.R;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubserver.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reminder notifications: InactivityPokeNotificationScheduler's work run by WorkManager's test
 * driver, which stands for the device's scheduler. Methods run by name: the first one launches the
 * app with no current station.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReminderTest extends AppTestBase {

    /**
     * The files are copied into a temporary directory, so the edit made by the second test leaves
     * the files under stubs/server/data untouched.
     */
    private static Path data;

    @Override
    protected RadioServer startServer() throws Exception {
        data = Files.createTempDirectory("init");
        for (String file : new String[]{"init.json", "titles.json"}) {
            Files.copy(Paths.get("stubs/server/data", file), data.resolve(file));
        }
        return RadioServer.start(0, data);
    }

    /** Workers run off the main thread, as on a device (the worker waits for Glide there). */
    @Before
    public void backgroundWorkers() {
        // SynchronousExecutor runs WorkManager's own bookkeeping on the calling thread, while
        // workers go to a separate single-thread executor.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(new SynchronousExecutor()).build());
    }

    @Test
    public void a_playingSchedulesRemindersWhoseNotificationPlaysTheStation() throws Exception {
        // A reminder scheduled before launch must be cancelled once the app has launched.
        InactivityPokeNotificationScheduler.scheduleNotification(app, "Deniz FM", 1, 0);
        ActivityController<MainActivity> main = launch();
        assertEquals(WorkInfo.State.CANCELLED, reminders().get(0).getState());

        // Setting station 3 must enqueue a reminder due in 30 days and tagged
        // pokeNotificationWork.
        PlayerController.setStation(DataManager.getStationById(3), true, false);
        WorkInfo reminder = pendingReminder();
        assertEquals(TimeUnit.DAYS.toMillis(30), reminder.getInitialDelayMillis());
        assertTrue(reminder.getTags().contains("pokeNotificationWork"));

        // The title must be one of three string resources, and the text must name Gece Caz on the
        // reminder channel.
        Notification notification = runReminder(reminder);
        assertTrue(Arrays.asList(app.getString(R.string.inactivity_notif_message_title1), app.getString(R.string.inactivity_notif_message_title2),
                app.getString(R.string.inactivity_notif_message_title3)).contains(notification.extras.getString(Notification.EXTRA_TITLE)));
        assertEquals("Gece Caz dinlemeye devam edin", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("com.example.radyokulesi.remindernotifchannel", notification.getChannelId());

        // A different station is selected while the app is in the background, yet opening the
        // notification must play station 3. So the notification carries its own station rather
        // than the current selection.
        main.pause().stop();
        PlayerController.selectStation(DataManager.getStationById(1));
        shadowOf(app).clearStartedServices();
        main.newIntent(shadowOf(notification.contentIntent).getSavedIntent()).start().resume();
        idle(500);
        assertPlaying(3);

        // Running each pending reminder enqueues the next until none is left. The delays rise by
        // 10 days from 30 to 80: six reminders, then no more.
        List<Long> delays = new ArrayList<>();
        for (WorkInfo next = pendingReminder(); next != null; next = pendingReminder()) {
            delays.add(TimeUnit.MILLISECONDS.toDays(next.getInitialDelayMillis()));
            runReminder(next);
        }
        assertEquals(Arrays.asList(30L, 40L, 50L, 60L, 70L, 80L), delays);
    }

    @Test
    public void b_serverTurningRemindersOffCancelsThePendingOneAndPlayingSchedulesNone() throws Exception {
        ActivityController<MainActivity> main = launch();
        // Playing station 2 must leave the unique work enqueued.
        PlayerController.setStation(DataManager.getStationById(2), true, false);
        assertEquals(WorkInfo.State.ENQUEUED, reminders().get(0).getState());

        Path init = data.resolve("init.json");
        // Relies on the stub init.json holding exactly "inactivityNotifications": 1 with one
        // space. Otherwise the replace changes nothing and the wait below cannot succeed.
        Files.writeString(init, Files.readString(init).replace("\"inactivityNotifications\": 1", "\"inactivityNotifications\": 0"));
        ServiceManager.fetchInit(main.get());
        waitFor(() -> !DataManager.isInactivityNotificationsEnabled());
        idle(500);
        // Fetching init with reminders off must cancel the enqueued item, and playing station 4
        // afterwards must enqueue none.
        assertEquals(WorkInfo.State.CANCELLED, reminders().get(0).getState());

        PlayerController.setStation(DataManager.getStationById(4), true, false);
        assertNull(pendingReminder());
    }

    private List<WorkInfo> reminders() throws Exception {
        // Blocks on the future for every item under the unique name, cancelled and finished items
        // included.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("PokeNotificationUniqueWork").get();
    }

    private WorkInfo pendingReminder() throws Exception {
        // Returns the first ENQUEUED item, or null when nothing is waiting.
        for (WorkInfo info : reminders()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) return info;
        }
        return null;
    }

    /** The scheduler's delay has passed: the worker runs and posts its notification. */
    private Notification runReminder(WorkInfo reminder) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Earlier notifications are cancelled first, so waiting for exactly one sees the
        // reminder's own. It is then fetched by the id 123499 + 3.
        manager.cancelAll();
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(reminder.getId());
        waitFor(() -> shadowOf(manager).size() == 1);
        return shadowOf(manager).getNotification(123499 + 3);
    }
}
