package com.lorlalor.radyokulesi;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.FirebaseApp;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.PlayerController;
import com.lorlalor.radyokulesi.manager.PlayerService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the host does (stubs/host/apphost/AppHost): the server replacement on
 * 127.0.0.1, the app's server setting pointed at it, Firebase and WorkManager set up as their
 * content providers would. Each test class runs in its own JVM (pom: reuseForks=false), so the
 * app's static state starts fresh per class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public abstract class AppTestBase {

    protected static RadioServer server;
    protected Application app;

    @Before
    public void bootApp() throws Exception {
        if (server == null) server = startServer();
        app = RuntimeEnvironment.getApplication();
        useServer(server.baseUrl());
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    /** Points the app's server setting at baseUrl ("http://127.0.0.1:1": nothing answers). */
    protected void useServer(String baseUrl) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("setting_server_base_url", baseUrl).commit();
    }

    /** The server this class uses; a class may serve its own data. */
    protected RadioServer startServer() throws Exception {
        return RadioServer.start(0);
    }

    /** A server with the given init data (stream URLs may use {base}) and ICY titles. */
    protected static RadioServer serve(String initJson, String titlesJson) throws Exception {
        Path data = Files.createTempDirectory("init");
        Files.writeString(data.resolve("init.json"), initJson, StandardCharsets.UTF_8);
        Files.writeString(data.resolve("titles.json"), titlesJson, StandardCharsets.UTF_8);
        return RadioServer.start(0, data);
    }

    /** PlayerController holds the station and PlayerService was asked to play it. */
    protected void assertPlaying(int stationId) {
        assertEquals(stationId, PlayerController.getCurrentStation().getId());
        Intent start = shadowOf(app).getNextStartedService();
        while (start != null && !start.getComponent().getClassName().equals(PlayerService.class.getName())) {
            start = shadowOf(app).getNextStartedService();
        }
        assertTrue(start.getBooleanExtra("IntentExtraMustStartPlayingImmediately", false));
    }

    protected ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(DataManager::hasStations);
        idle(500);
        return controller;
    }

    protected ActivityController<MainActivity> launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Lets real time pass for the server's threads while the main looper runs. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts of the first TextView of each visible row of a list. */
    protected static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView first = firstText(list.getChildAt(i));
            if (first != null) titles.add(first.getText().toString());
        }
        return titles;
    }

    protected static TextView firstText(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = firstText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
