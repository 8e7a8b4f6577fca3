/*
 * Checks how ad settings from the server's init response change what DataManager and BannerAd
 * decide. apply builds a one-station init response with the given ad fields spliced in and passes
 * it through InitResponse.init and DataManager.applyInitResponse, replacing the previous settings;
 * each test then queries the result.
 */
package com.lorlalor.radyokulesi.ads;

import android.app.Activity;

import com.google.gson.Gson;
import com.lorlalor.radyokulesi.API.InitResponse;
import com.lorlalor.radyokulesi.AppTestBase;
import com.lorlalor.radyokulesi.manager.DataManager;

import net.bluespiresoftware.aRadioCat.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import app.ads.AdmobBannerAd;
import app.ads.BannerAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The server's ad settings as DataManager and BannerAd apply them. */
public class AdRulesTest extends AppTestBase {

    private static void apply(String adSettings) {
        // adSettings must be JSON members, comma-separated and without braces, added after the
        // fixed station, tags and province fields.
        InitResponse response = new Gson().fromJson("{\"stations\":[{\"id\":1,\"name\":\"Alfa FM\",\"url\":\"http://127.0.0.1/1\"}],"
                + "\"tags\":[],\"provinceGroups\":[]," + adSettings + "}", InitResponse.class);
        response.init("s");
        DataManager.applyInitResponse(response);
    }

    private static long ago(long millis) {
        // A timestamp the given number of milliseconds before now.
        return new Date().getTime() - millis;
    }

    @Test
    public void interstitialNeedsTheSettingTheIntervalAndTheMercyPeriod() throws Exception {
        // With interstitials off, none is due even 61 s after the given time.
        apply("\"interstitials\":0,\"interstitialInterval\":300,\"interstitialMercy\":60");
        assertFalse(DataManager.mustShowInterstitial(ago(61_000)));

        apply("\"interstitials\":1,\"interstitialInterval\":300,\"interstitialMercy\":60");
        // The mercy value counts in seconds: 61 s after the given time is past 60 s and due, 59 s
        // is not.
        assertTrue(DataManager.mustShowInterstitial(ago(61_000)));
        assertFalse(DataManager.mustShowInterstitial(ago(59_000)));

        // Marking one shown restarts the interval; with an interval of 1 s, sleeping 1.1 s makes
        // one due again.
        DataManager.markInterstitialShown();
        assertFalse(DataManager.mustShowInterstitial(ago(61_000)));
        apply("\"interstitials\":1,\"interstitialInterval\":1,\"interstitialMercy\":60");
        Thread.sleep(1100);
        assertTrue(DataManager.mustShowInterstitial(ago(61_000)));
    }

    @Test
    public void bannerTypeChoiceAndBundledUnitFallback() {
        // Banner type 0 gives no banner; types 1 and 7 both give an AdMob banner.
        assertNull(BannerAd.create(0));
        assertTrue(BannerAd.create(1) instanceof AdmobBannerAd);
        assertTrue(BannerAd.create(7) instanceof AdmobBannerAd);

        // With banners off, detail banners stay off too, even with their own setting on; with
        // adUnits as given here, the interstitial unit comes from the bundled string resource.
        apply("\"banners\":0,\"detailBanners\":1,\"admobOwner\":1,\"adUnits\":{\"i\":\"\"}");
        assertFalse(DataManager.hasBanners());
        assertFalse(DataManager.isDetailScreenBannerEnabled());
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertEquals(activity.getString(R.string.admob_interstitial_ad_unit_sg), AdmobBannerAd.getInterstitialAdUnitId(activity));
    }
}
