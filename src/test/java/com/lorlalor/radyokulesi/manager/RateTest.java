package com.lorlalor.radyokulesi.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lorlalor.radyokulesi.AppTestBase;
import com.lorlalor.radyokulesi.activity.MainActivity;

import net.bluespiresoftware.aRadioCat.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.lorlalor.radyokulesi.manager.OptionsTest.pickDrawerItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rate prompt and the drawer's rate item. A class of its own: the rate library keeps the
 * first context it is given for the whole process.
 */
public class RateTest extends AppTestBase {

    /** The rate library's record of an install days ago, launched often, never asked: the prompt is due. */
    private void ratePromptDue() {
        app.getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 4 * 86400000L)
                .putInt("android_rate_launch_times", 10)
                .putBoolean("android_rate_is_agree_show_dialog", true)
                .putLong("android_rate_remind_interval", 0).commit();
    }

    /** A play start while the main screen is in front; the prompt shown for it, if any. */
    private static AlertDialog promptOnPlay() {
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        PlayerController.setState(PlayerController.PlaybackState.STOPPED);
        PlayerController.setState(PlayerController.PlaybackState.PLAYING);
        idle(500);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        return prompt == before || prompt == null || !prompt.isShowing() ? null : prompt;
    }

    @Test
    public void ratePromptAnswersAreRecordedAndTheDrawerOpensTheStore() {
        ratePromptDue();
        MainActivity main = launch().get();
        // the prompt was set up at the start: the launch is counted
        assertEquals(11, app.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0));

        // later: not rated, and not asked again for now
        promptOnPlay().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(100);
        assertFalse(LocalDataManager.isLatestBuildRated(app));
        assertEquals(null, promptOnPlay());

        // never: not rated, and not asked again
        ratePromptDue();
        promptOnPlay().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertFalse(LocalDataManager.isLatestBuildRated(app));
        assertEquals(null, promptOnPlay());

        // rate: the store opens, the app records the rating and asks no more
        ratePromptDue();
        promptOnPlay().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("/details?id=" + app.getPackageName()));
        assertTrue(LocalDataManager.isLatestBuildRated(app));
        ratePromptDue();
        assertEquals(null, promptOnPlay());

        // the drawer's rate item: the store app when there is one, else the store's web page
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                pickDrawerItem(main, R.id.nav_yorum_yaz).getDataString());
        String store = "market://details?id=" + app.getPackageName();
        ResolveInfo playStore = new ResolveInfo();
        playStore.activityInfo = new ActivityInfo();
        playStore.activityInfo.name = "StoreActivity";
        playStore.activityInfo.applicationInfo = new ApplicationInfo();
        playStore.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), playStore);
        Intent rate = pickDrawerItem(main, R.id.nav_yorum_yaz);
        assertEquals(store, rate.getDataString());
        assertEquals("com.android.vending", rate.getComponent().getPackageName());
    }
}
