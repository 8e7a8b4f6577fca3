/*
 * Opens the options screen from MainActivity's drawer and checks that its preferences write the
 * values LocalDataManager reads back and that they take effect. The contact items must start the
 * support mail and the view intents for the expected links. WebViewActivity is checked separately:
 * it loads the given URL with the common request headers and shows the progress bar only while
 * loading. It shows the content disclaimer on first use only and intercepts media requests when
 * asked to block them. Robolectric's shadows record started intents, dialogs and WebView loads for
 * the assertions.
 */
package com.lorlalor.radyokulesi.manager;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.MailTo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.google.android.material.navigation.NavigationView;
import com.lorlalor.radyokulesi.API.ServiceManager;
import com.lorlalor.radyokulesi.AppTestBase;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.activity.OptionsActivity;
import com.lorlalor.radyokulesi.activity.WebViewActivity;
import com.lorlalor.radyokulesi.view.CategoryTabLayout;

import net.bluespiresoftware.aRadioCat.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The options screen with its contact items and support mail, and the in-app web view. */
public class OptionsTest extends AppTestBase {

    /** Lets the window draw frames for a while, which moves the drawer's slide along. */
    private static void drawFrames(MainActivity activity) {
        // Each of the 60 rounds idles 16 ms and draws onto an offscreen bitmap the size of the
        // decor view, about a second of frames, so the decor must already be laid out.
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(
                Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            idle(16);
            decor.draw(canvas);
        }
    }

    /** Picks a drawer item as a tap on it does; the drawer closes and runs its action. */
    static Intent pickDrawerItem(MainActivity activity, int id) {
        // The drawer must be fully open before the item is run, and fully closed afterwards; the
        // returned intent is the next activity started, or null if none was.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        drawFrames(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(id, 0);
        drawFrames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static PreferenceFragmentCompat prefs(OptionsActivity options) {
        // The preference fragment hosted in the settings_fragment container.
        return (PreferenceFragmentCompat) options.getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    @Test
    public void optionsFromTheDrawerBindAndKeepTheSettings() {
        MainActivity main = launch().get();
        Intent open = pickDrawerItem(main, R.id.nav_secenekler);
        assertEquals(OptionsActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<OptionsActivity> controller = Robolectric.buildActivity(OptionsActivity.class, open).setup();
        PreferenceFragmentCompat fragment = prefs(controller.get());

        // opening page: the summary follows the choice, favourites opens the app on that tab
        ListPreference opening = fragment.findPreference(app.getString(R.string.setting_opening_page));
        // Picks the dialog's second choice; the summary then shows the favourites title, and a
        // fresh launch opens on the tab whose tag is checked.
        opening.performClick();
        idle(500);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(choice.getListView().getChildAt(1), 1, 1);
        idle(500);
        assertEquals(app.getString(R.string.category_title_favorilerim), opening.getSummary().toString());
        MainActivity again = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        idle(500);
        assertEquals(21996, ((CategoryTabLayout) again.findViewById(R.id.tabs)).getSelectedTabTag());

        // the switches LocalDataManager reads
        int[] keys = {R.string.setting_enable_extra_wake_lock, R.string.setting_always_use_exoplayer,
                R.string.setting_no_ducking_on_audiofocus_loss, R.string.setting_stop_playback_when_unplugged,
                R.string.setting_stop_playback_when_killed, R.string.setting_autoplay_on_launch};
        // Each switch is clicked once, flipping its default: stop-when-unplugged starts on and
        // ends off, while the other five end on.
        for (int key : keys) fragment.<TwoStatePreference>findPreference(app.getString(key)).performClick();
        assertTrue(LocalDataManager.isExtraWakeLockEnabled(app));
        assertTrue(LocalDataManager.isAlwaysUseExoplayer(app));
        assertTrue(LocalDataManager.isNoDuckingOnAudioFocusLoss(app));
        assertFalse(LocalDataManager.isStopPlaybackWhenUnplugged(app));
        assertTrue(LocalDataManager.isStopPlaybackWhenKilled(app));
        assertTrue(LocalDataManager.isAutoplayOnLaunch(app));

        // The version summary is the version name followed by " (".
        assertTrue(fragment.findPreference(app.getString(R.string.setting_version_info)).getSummary().toString()
                .startsWith(AppUtils.getVersionName() + " ("));

        // night mode: applied and kept
        fragment.<TwoStatePreference>findPreference(app.getString(R.string.setting_night_mode_preference)).performClick();
        // Turning night mode on sets AppCompat's default mode and is stored; the switch is looked
        // up again after the change and must show checked.
        idle(500);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(LocalDataManager.isNightModeSet(app));
        TwoStatePreference night = prefs(controller.get()).findPreference(app.getString(R.string.setting_night_mode_preference));
        assertTrue(night.isChecked());
        night.performClick();
        idle(500);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertFalse(LocalDataManager.isNightModeSet(app));
    }

    @Test
    public void contactItemsSendTheMailAndOpenTheLinks() {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = prefs(options);

        // The contact item starts a chooser around an ACTION_SENDTO mailto to the support address.
        fragment.findPreference(app.getString(R.string.setting_button_bizeyazin)).performClick();
        Intent chooser = shadowOf(options).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:" + app.getString(R.string.app_support_email)));
        // the settings line: stop-when-unplugged is on by default, stop-when-killed off
        assertTrue(MailTo.parse(mail.getDataString()).getBody().contains("smkil:false::smunp:true::"));

        // Parallel to keys by index; the last two links are built with the app locale's language.
        String[] expected = {app.getString(R.string.url_instagram), app.getString(R.string.url_facebook), app.getString(R.string.url_twitter),
                "https://radio.example/" + AppUtils.getAppLocale().getLanguage() + "/bilgi?marka=RC",
                "https://radio.example/" + AppUtils.getAppLocale().getLanguage() + "/gizlilik?marka=RC"};
        int[] keys = {R.string.setting_button_instagram, R.string.setting_button_facebook, R.string.setting_button_twitter,
                R.string.setting_button_bilgi, R.string.setting_button_privacy_policy};
        for (int i = 0; i < keys.length; i++) {
            fragment.findPreference(app.getString(keys[i])).performClick();
            Intent view = shadowOf(options).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(expected[i], view.getDataString());
        }
    }

    private static WebResourceRequest request(String url) {
        // Only the URL matters to the client checks; the rest reports a plain GET that is not for
        // the main frame, has no gesture and carries no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void webViewLoadsThePageWithTheCommonHeaders() {
        String url = server.baseUrl() + "/app";
        // Asks for no banner, media blocking and the first-time disclaimer.
        Intent start = new Intent(app, WebViewActivity.class)
                .putExtra("url", url).putExtra("title", "Radyo").putExtra("show_banner", false)
                .putExtra("block_media_requests", true).putExtra("show_content_disclaimer_alert_if_first_time", true);
        ActivityController<WebViewActivity> controller =
                Robolectric.buildActivity(WebViewActivity.class, start).setup();
        WebViewActivity web = controller.get();
        WebView view = web.findViewById(R.id.webView);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // The page must be loaded with exactly the common request headers.
        assertEquals(ServiceManager.getCommonRequestHeaders(), shadowOf(view).getLastAdditionalHttpHeaders());
        assertEquals("Radyo", web.getSupportActionBar().getTitle().toString());

        WebViewClient client = shadowOf(view).getWebViewClient();
        View progress = web.findViewById(R.id.progressBar);
        // Page start shows the progress bar and page finish hides it.
        client.onPageStarted(view, url, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(view, url);
        assertEquals(View.GONE, progress.getVisibility());

        // The first-time disclaimer is showing and is dismissed before going on.
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        disclaimer.dismiss();

        // With blocking on, an .mp3 request gets a non-null replacement response, while a
        // non-media URL returns null and loads as usual.
        assertNotNull(client.shouldInterceptRequest(view, request(server.baseUrl() + "/stream/song.mp3")));
        assertEquals(null, client.shouldInterceptRequest(view, request(server.baseUrl() + "/posts")));

        Toolbar toolbar = web.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Clicks every ImageButton in the toolbar; the activity must then be finishing.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(web.isFinishing());

        // a second page: no disclaimer again, media allowed when not asked to block
        WebView second = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(start).putExtra("block_media_requests", false)).setup().get().findViewById(R.id.webView);
        // The latest dialog is still the first one, so no disclaimer was shown again, and without
        // blocking an .mp3 request is not intercepted.
        assertTrue(ShadowDialog.getLatestDialog() == disclaimer);
        assertEquals(null, shadowOf(second).getWebViewClient().shouldInterceptRequest(second, request(server.baseUrl() + "/song.mp3")));
    }
}
