/*
 * Drives MainActivity and WebViewActivity under Robolectric against a local RadioServer whose init
 * data turns banners and interstitials on, then checks ad views and their ad unit ids, consent and
 * lifecycle flags on the ad SDK classes, and analytics output. startServer writes init.json and
 * titles.json into a temporary directory before the server starts. The banner test rewrites
 * init.json partway through and fetches it again through ServiceManager.fetchInit. Checks on log
 * text go through logSince. It reads the Crashlytics user log files from the app's files directory
 * and cuts them at the first mention of the current activity, so lines left by earlier activities
 * in the same session don't count.
 */
package com.lorlalor.radyokulesi.ads;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.DataUseConsent;
import com.google.android.gms.ads.AdView;
import com.google.firebase.FirebaseApp;
import com.ironsource.mediationsdk.IronSource;
import com.lorlalor.radyokulesi.API.ServiceManager;
import com.lorlalor.radyokulesi.AppTestBase;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.activity.WebViewActivity;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.PlayerController;
import com.lorlalor.radyokulesi.manager.PlayerService;

import net.bluespiresoftware.aRadioCat.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubserver.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ads, consent, analytics and crash logs, with a server that turns banners and interstitials on. */
public class AdsTest extends AppTestBase {

    /**
     * Kept in a field so the banner test can find and rewrite init.json after startServer has run.
     */
    private static Path data;

    @Override
    protected RadioServer startServer() throws Exception {
        data = Files.createTempDirectory("init");
        // Two stations, one tag and one province. Banners, detail banners and interstitials are
        // set to 1, and adUnits maps to the ids unit-list, unit-detail and unit-inter that the
        // tests expect on the AdViews and in the interstitial log line. The launchAlert title
        // Duyuru is what the analytics test waits for in the Launch_Alert_Shown event.
        Files.writeString(data.resolve("init.json"), "{\"stations\":["
                + "{\"id\":1,\"name\":\"Alfa FM\",\"url\":\"{base}/stream/1\",\"hits\":5,\"tags\":[1],\"prov\":6},"
                + "{\"id\":2,\"name\":\"Beta Radyo\",\"url\":\"{base}/stream/2\",\"hits\":9,\"tags\":[1],\"prov\":6}],"
                + "\"tags\":[{\"id\":1,\"name\":\"Pop\",\"count\":2}],"
                + "\"provinceGroups\":[{\"id\":1,\"name\":\"Türkiye\",\"provs\":[{\"id\":6,\"name\":\"Ankara\",\"count\":2}]}],"
                + "\"storeUrl\":\"{base}/app\",\"banners\":1,\"detailBanners\":1,\"admobOwner\":2,"
                + "\"interstitials\":1,\"interstitialInterval\":300,\"interstitialMercy\":0,"
                + "\"adUnits\":{\"l\":\"unit-list\",\"d\":\"unit-detail\",\"i\":\"unit-inter\"},"
                + "\"launchAlert\":{\"t\":\"Duyuru\",\"m\":\"Yeni sürüm\",\"bt\":\"Tamam\"}}", StandardCharsets.UTF_8);
        Files.writeString(data.resolve("titles.json"), "[\"A - B\"]", StandardCharsets.UTF_8);
        return RadioServer.start(0, data);
    }

    @Test
    public void bannersFollowTheServerOnTheListThePlayerAndTheWebView() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // The list screen's banner container holds an AdView for the list ad unit and a logo whose
        // height is 50 dp. AppUtils.dpToPxInt converts that to pixels, so the check holds at any
        // screen density.
        ViewGroup listContainer = activity.findViewById(R.id.banner_ad_container);
        AdView listAd = listContainer.findViewById(R.id.ad_view);
        assertEquals("unit-list", listAd.getAdUnitId());
        View logo = listContainer.findViewById(R.id.banner_ad_backgroundlogo);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(AppUtils.dpToPxInt(activity, 50), logo.getLayoutParams().height);
        // the banner takes its ad size, and the list below it still shows the stations
        assertEquals(2, rowTitles(activity.findViewById(android.R.id.list)).size());

        // A pause followed by a resume must log both banner messages, and only lines from this
        // activity on are searched.
        controller.pause().resume();
        waitFor(() -> logSince(activity).contains("Pausing banner...") && logSince(activity).contains("Resuming banner..."));

        ViewGroup playerContainer = activity.findViewById(R.id.fs_banner_container);
        // Clicking the first row selects a station, and clicking the now-playing bar opens the
        // full-screen player, whose container must then hold an AdView for the detail ad unit.
        shadowOf((ListView) activity.findViewById(android.R.id.list)).performItemClick(0);
        View nowPlaying = ((ViewGroup) activity.findViewById(R.id.now_playing_fragment)).getChildAt(0);
        nowPlaying.performClick();
        idle(1000);
        assertEquals(View.VISIBLE, playerContainer.getVisibility());
        assertEquals("unit-detail", ((AdView) playerContainer.findViewById(R.id.ad_view)).getAdUnitId());
        // Closing the player must remove the AdView from its container, not just hide it.
        nowPlaying.findViewById(R.id.fs_button_close).performClick();
        idle(1000);
        assertNull(playerContainer.findViewById(R.id.ad_view));

        // Built straight from an intent that asks for a banner and skips the first-time disclaimer
        // alert. The web view screen must show the detail banner, and destroying the activity must
        // remove it.
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                .putExtra("url", server.baseUrl() + "/app").putExtra("show_banner", true)
                .putExtra("show_content_disclaimer_alert_if_first_time", false)).setup();
        ViewGroup webContainer = web.get().findViewById(R.id.wv_banner_container);
        assertEquals(View.VISIBLE, webContainer.getVisibility());
        assertEquals("unit-detail", ((AdView) webContainer.findViewById(R.id.ad_view)).getAdUnitId());
        web.pause().stop().destroy();
        assertNull(webContainer.findViewById(R.id.ad_view));

        // Serving banners 0 and fetching init again must remove the list banner and hide the logo.
        // The finally block puts the ad-enabled file back even if an assertion fails, so the
        // refetch below gets banners again.
        Path init = data.resolve("init.json");
        String adsOn = Files.readString(init);
        Files.writeString(init, adsOn.replace("\"banners\":1", "\"banners\":0"));
        try {
            ServiceManager.fetchInit(activity);
            // Waits until DataManager reports the new value before idling, so the checks don't run
            // against the old setting.
            waitFor(() -> !DataManager.hasBanners());
            idle(500);
            assertNull(listContainer.findViewById(R.id.ad_view));
            assertEquals(View.GONE, logo.getVisibility());
        } finally {
            Files.writeString(init, adsOn);
        }
        // Fetching the restored data must bring the list banner back with its unit id, and
        // destroying the activity must remove it again.
        ServiceManager.fetchInit(activity);
        waitFor(DataManager::hasBanners);
        idle(500);
        assertEquals("unit-list", ((AdView) listContainer.findViewById(R.id.ad_view)).getAdUnitId());
        controller.pause().stop().destroy();
        assertNull(listContainer.findViewById(R.id.ad_view));
    }

    @Test
    public void playbackStartAsksForAnInterstitialAndAFailedLoadLeavesPlaybackOn() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        shadowOf((ListView) activity.findViewById(android.R.id.list)).performItemClick(0);
        // The row click only records a service start under Robolectric, so startPlayerService has
        // to create PlayerService and deliver its start command for playback to begin.
        startPlayerService();
        waitFor(() -> PlayerController.getState() == PlayerController.PlaybackState.PLAYING);
        waitFor(() -> logSince(activity).contains("Time for interstitial."));
        // Searches only from the first "Time for interstitial." line on, so the load and failure
        // lines must come after the request. The wait before this one ensures indexOf is not -1.
        waitFor(() -> {
            String tail = logSince(activity);
            tail = tail.substring(tail.indexOf("Time for interstitial."));
            return tail.contains("Loading interstitial (ad unit: unit-inter)") && tail.contains("Interstitial ad failed to load.");
        });

        // A failed interstitial load must leave playback on, and
        // DataManager.mustShowInterstitial(0) must still return true afterwards.
        assertEquals(PlayerController.PlaybackState.PLAYING, PlayerController.getState());
        assertTrue(DataManager.mustShowInterstitial(0));
        PlayerController.stopPlaying();
        controller.pause().stop().destroy();
    }

    @Test
    public void adsInitGivesConsentAndTheActivityLifecycleReachesIronSource() throws Exception {
        ActivityController<MainActivity> controller = launch();
        // Reads private static fields on the Chartboost and IronSource classes on the test
        // classpath. After launch, the gdpr consent must be "1" and IronSource's consent flag must
        // be true.
        Map<String, DataUseConsent> consents = standIn(Chartboost.class, "consents");
        assertEquals("1", consents.get("gdpr").getConsent());
        assertEquals(Boolean.TRUE, standIn(IronSource.class, "consent"));
        assertEquals(Boolean.TRUE, standIn(IronSource.class, "resumed"));
        // IronSource's resumed flag must follow the activity: false after pause and true again
        // after resume.
        controller.pause();
        assertEquals(Boolean.FALSE, standIn(IronSource.class, "resumed"));
        controller.resume();
        assertEquals(Boolean.TRUE, standIn(IronSource.class, "resumed"));
        controller.pause().stop().destroy();
    }

    @Test
    public void analyticsEventsAndLogLinesReachFirebase() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // A fresh init fetch shows the launch alert. The wait ends only when the analytics event
        // for it, with the title Duyuru from the served launchAlert, appears in the log.
        ServiceManager.fetchInit(activity);
        waitFor(() -> logSince(activity).contains("sendAnalyticsEvent: Launch_Alert_Shown params: Bundle[{Title=Duyuru}]"));
        String log = logSince(activity);
        assertTrue(log.contains("Logging Firebase event: Station List"));
        assertFalse(log.contains("Error while sending analytics event"));
        assertFalse(log.contains("NOT INITIALIZED"));
        // Robolectric's ShadowLog must hold nothing under the LOGBEFORECRLYTS tag.
        assertTrue(ShadowLog.getLogsForTag("LOGBEFORECRLYTS").isEmpty());
        controller.pause().stop().destroy();
    }

    /**
     * Each getNextStartedService call removes one recorded start, so the loop skips other services
     * until it reaches PlayerService. It then creates PlayerService and delivers one start command
     * with flags 0 and start id 1. If the queue runs out first, the test fails with an
     * AssertionError.
     */
    private void startPlayerService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(PlayerService.class.getName())) {
                Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError("PlayerService was not started");
    }

    /** The app's log lines since the activity's first one. */
    private static String logSince(MainActivity activity) {
        // Uses the activity's toString as a marker. With no mention of this activity yet it
        // returns an empty string, so waits keep polling instead of matching older text.
        String log = crashlyticsLog();
        int first = log.indexOf(activity.toString());
        return first < 0 ? "" : log.substring(first);
    }

    /** The app's log lines as the Crashlytics SDK keeps them for this session. */
    private static String crashlyticsLog() {
        // Walks the .crashlytics.v3 directory under the files directory and joins, in walk order,
        // every file whose last path element is userlog. A missing directory makes Files.walk
        // throw, which yields an empty string. A failed read inside the stream escapes as a
        // RuntimeException.
        File dir = new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), ".crashlytics.v3");
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            return files.filter(f -> f.endsWith("userlog")).map(f -> {
                try {
                    return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.joining());
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * Reads a static field, private ones included, by reflection. The cast to T is unchecked, so a
     * wrong type surfaces as a ClassCastException where the caller uses the result. A missing
     * field throws NoSuchFieldException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T standIn(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(null);
    }
}
