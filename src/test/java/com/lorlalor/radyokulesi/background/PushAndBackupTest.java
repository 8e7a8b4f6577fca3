/*
 * Tests push handling and the preferences backup under Robolectric. The push test binds the
 * messaging service through its own binder and marks the app's process as cached. It then feeds a
 * raw push intent to FirebaseInstanceIdReceiver and follows the posted notification back into
 * MainActivity to check which station plays. The backup test builds the backup agent named in the
 * manifest, backs up into a shadow output, clears the preferences and restores them from the
 * captured entity. ShadowFileBackupHelperBase, installed by the class-level Config, does the file
 * copying that FileBackupHelper needs.
 */
package com.lorlalor.radyokulesi.background;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import com.lorlalor.radyokulesi.AppTestBase;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.PlayerController;
import com.lorlalor.radyokulesi.manager.push.RKFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages through RKFirebaseMessagingService (real firebase-messaging) and the preferences
 * backup through RKPrefsBackupAgent, both created from the manifest as Android creates them.
 */
@Config(shadows = PushAndBackupTest.ShadowFileBackupHelperBase.class)
public class PushAndBackupTest extends AppTestBase {

    @Test
    public void pushNotificationOpensMainActivityWhichPlaysTheStation() {
        ActivityController<MainActivity> main = launch();
        // Launch sends a register request, but there is no push token yet, so no register request
        // body may carry a token field.
        waitFor(() -> server.received().stream().anyMatch(r -> r.startsWith("POST /register")));
        assertNull(AppUtils.getPushToken());
        assertFalse(server.received().stream().anyMatch(r -> r.startsWith("POST /register") && r.contains("\"token\"")));

        // The service is created directly, and its binder is registered for its component, so
        // binds to the messaging service reach this instance.
        RKFirebaseMessagingService service = Robolectric.buildService(RKFirebaseMessagingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RKFirebaseMessagingService.class),
                service.onBind(new Intent("com.google.firebase.MESSAGING_EVENT")));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The app in the background: the library shows the notification itself.
        main.pause().stop();
        // A process list holding only this app at IMPORTANCE_CACHED, with the activity already
        // paused and stopped.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        // The receiver gets the raw c2dm intent from pushMessage, and the posted notification's
        // text must be its gcm.n.body.
        new FirebaseInstanceIdReceiver().onReceive(app, pushMessage());
        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Gece Caz", notification.extras.getString(Notification.EXTRA_TEXT));

        // Earlier start requests are cleared first, so the notification is the only source of what
        // plays next. Its content intent reaches the existing activity through newIntent, and the
        // station_id 3 from the push data must end up playing.
        shadowOf(app).clearStartedServices();
        main.newIntent(shadowOf(notification.contentIntent).getSavedIntent()).start().resume();
        idle(500);
        assertPlaying(3);

        // A token refresh handled by the service must send nothing to the server: the request
        // count is unchanged after a second of idling.
        int requests = server.received().size();
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "new-token"));
        idle(1000);
        assertEquals(requests, server.received().size());
    }

    @Test
    public void backupAgentBacksUpAndRestoresThePreferencesFile() throws Exception {
        // Adding favorite 3 writes the preferences that the backup must carry, stored under the
        // key FS as [3].
        LocalDataManager.addFavorite(app, 3);
        // The agent class is looked up from the manifest's backupAgentName, so the test follows
        // whatever agent the app declares.
        String agentName = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).backupAgentName;
        BackupAgent agent = Robolectric.setupBackupAgent(Class.forName(agentName).asSubclass(BackupAgent.class));
        // One state file under the cache directory, opened read-write and created if missing,
        // serves as both old and new state.
        ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(app.getCacheDir(), "state"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);

        BackupDataOutput output = BackupDataOutputFactory.newInstance();
        agent.onBackup(null, output, state);
        List<BackupDataEntity> entities = ((ShadowBackupDataOutput) Shadow.extract(output)).getEntities();
        // Exactly one entity is expected, keyed "prefs_CAT:" plus the preferences file name.
        assertEquals(1, entities.size());
        assertEquals("prefs_CAT:" + LocalDataManager.getPreferencesName(), entities.get(0).key());

        SharedPreferences prefs = app.getSharedPreferences(LocalDataManager.getPreferencesName(), Context.MODE_PRIVATE);
        assertEquals("[3]", prefs.getString("FS", null));
        // commit writes synchronously, so the preferences are empty before the restore runs.
        prefs.edit().clear().commit();
        BackupDataInput input = BackupDataInputBuilder.newBuilder().addEntity(entities.get(0)).build();
        // Restores with app version 1200 from an input holding only the captured entity, and [3]
        // must come back under FS.
        agent.onRestore(input, 1200, state);
        assertEquals("[3]", app.getSharedPreferences(LocalDataManager.getPreferencesName(), Context.MODE_MULTI_PROCESS).getString("FS", null));
    }

    /**
     * Notification keys (gcm.n.*) for the title and body, plus the app's own type and station_id
     * keys that name the station to play.
     */
    private static Intent pushMessage() {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "m1")
                .putExtra("from", "123")
                .putExtra("gcm.n.e", "1")
                .putExtra("gcm.n.title", "Dinle")
                .putExtra("gcm.n.body", "Gece Caz")
                .putExtra("type", "play_station")
                .putExtra("station_id", "3");
    }

    /** The device's native file copy behind FileBackupHelper, which Robolectric does not have. */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class ShadowFileBackupHelperBase {
        /**
         * Runs in place of the native call. For each index it reads the whole file and writes one
         * entity under the key at the same index with that file's length, so files and keys must
         * line up. The old and new state are ignored, so each backup writes every file again. A
         * read failure escapes as UncheckedIOException.
         */
        @Implementation
        protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
                ParcelFileDescriptor newState, String[] files, String[] keys) {
            try {
                for (int i = 0; i < files.length; i++) {
                    byte[] bytes = Files.readAllBytes(Paths.get(files[i]));
                    data.writeEntityHeader(keys[i], bytes.length);
                    data.writeEntityData(bytes, bytes.length);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Implementation
        protected boolean writeFile(File file, BackupDataInputStream in) {
            try {
                // Loops because read can return fewer bytes than asked, until in.size() bytes are
                // in the buffer. It then overwrites the target file and reports success.
                byte[] bytes = new byte[in.size()];
                for (int read = 0; read < bytes.length; ) read += in.read(bytes, read, bytes.length - read);
                Files.write(file.toPath(), bytes);
                return true;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
