/*
 * Runs the main screen of a radio station app: a tab bar, a station list that can be swapped for a
 * genre or province grouping list, a now-playing panel, search, a navigation drawer, and banner
 * and interstitial ads. Station data arrives later than onCreate; an EVENT_INIT_DATA_UPDATED
 * message on the default EventBus runs the setup that needs it, and interaction stays locked until
 * then. Tab selections feed applyTabFilter, applyFilterId and setGroupingMode, which change the
 * adapter's source or swap fragments in listfragmentcontainer. Playback events decide when to show
 * the rate dialog, an interstitial or a high-bitrate warning. Launch intents are handled in
 * onResume and onNewIntent and then cleared.
 */
package com.lorlalor.radyokulesi.activity;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.GDPR;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.ironsource.mediationsdk.IronSource;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.manager.EventMessage;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.PlayerController;
import com.lorlalor.radyokulesi.manager.RKApplication;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.localnotifications.InactivityPokeNotificationScheduler;
import com.lorlalor.radyokulesi.fragment.nowplaying.NowPlayingFragment;
import com.lorlalor.radyokulesi.model.Province;
import com.lorlalor.radyokulesi.model.Station;
import com.lorlalor.radyokulesi.model.Tag;
import com.lorlalor.radyokulesi.view.CategoryTabLayout;
import com.lorlalor.radyokulesi.view.search.RKMaterialSearchView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import app.ui.adapter.SearchSuggestionAdapter;
import app.ui.adapter.StationListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import base.BaseActivity;

import fragments.GroupingFragment;
import app.radio.ui.RandomSeekDialog;
import app.radio.ui.StationListFragment;

import org.greenrobot.eventbus.Subscribe;

import app.ads.AdmobBannerAd;
import app.ads.BannerAd;

import net.bluespiresoftware.aRadioCat.R;

/**
 * Listens for drawer item clicks and for rate dialog buttons. It is registered on the default
 * EventBus in onCreate and unregistered in onDestroy, and onEvent receives messages only between
 * those two calls.
 */
public class MainActivity extends BaseActivity
        implements
            NavigationView.OnNavigationItemSelectedListener,
            hotchemi.android.rate.OnClickButtonListener {
    /**
     * Chooses which grouping a list source uses. The value goes to the station adapter's
     * setListSource and to GroupingFragment.setup.
     */
    public enum FilterType {Genre, Province}

    /**
     * Bundle key under which onSaveInstanceState stores lastSelectedTab; onCreate reads it back
     * when the activity is recreated.
     */
    private static final String KEY_TAB_TAG = "mLastSelectedTabTag";

    /**
     * Set by the first onResume, so that block calls restoreLastStation at most once per instance.
     * Later restores come from onFetchAndPreparePlayerTaskCompleted.
     */
    boolean initialized;
    /**
     * stationListFragment and groupingFragment take turns in listfragmentcontainer. initFragments
     * either recovers or creates both, and many methods below use them without a null check.
     */
    StationListFragment stationListFragment;
    GroupingFragment groupingFragment;
    NowPlayingFragment nowPlayingFragment;
    FrameLayout searchOverlay;
    RKMaterialSearchView searchView;
    CategoryTabLayout tabLayout;
    SmoothProgressBar progressBar;

    /**
     * Non-null while a banner is set up. removeBannerAd and onDestroy release it and set this back
     * to null.
     */
    BannerAd bannerAd;
    /**
     * Set by the load callback. It is set to null when loading fails, when interstitials are off,
     * or before a new load. A loaded ad that has not been shown yet has no content callback;
     * showInterstitial installs one.
     */
    private InterstitialAd interstitialAd;
    /**
     * Created in initViews and set to null in onDestroy, so onPause and onResume check it before
     * use.
     */
    NavDrawerController drawerHelper;

    /**
     * Kept from onCreateOptionsMenu so that updateSortIcon can find the sort item when it is
     * called without one.
     */
    Menu optionsMenu;


    /**
     * Activity creation time in ms. DataManager.mustShowInterstitial measures from it.
     */
    private long startTime;
    /**
     * One reused Toast for sort-order messages, so repeated taps change its text instead of
     * queueing a new toast each time.
     */
    private Toast toast;
    private b7.b_2 interactionLock;

    /**
     * True between onResume and onPause. It decides whether the high-bitrate warning is a dialog
     * or a toast, and whether an interstitial or the rate dialog may open.
     */
    private boolean resumed = false;

    /**
     * The genre and province currently chosen. A null value means selecting that tab opens the
     * grouping list; a non-null value makes the tab show the name with a cancel icon and filter
     * the list.
     */
    private Tag selectedGenre = null;
    private Province selectedProvince = null;
    /**
     * Tag of the tab last selected. onCreate always sets it to 21995 or 21996; onResume reselects
     * it and onSaveInstanceState persists it.
     */
    int lastSelectedTab = -1;

    /**
     * The visible high-bitrate warning dialog, or null. Consent, cancel and dismissDialog reset
     * it.
     */
    AlertDialog highBitrateDialog = null;

    /**
     * Returns the ad view's layout params so that loadBannerAd can rebuild the banner with them,
     * as onConfigurationChanged does. It returns null when there is no banner or no container.
     */
    private ViewGroup.LayoutParams removeBannerAd() {
        ViewGroup.LayoutParams lp = null;
        if (bannerAd != null) {
            RelativeLayout bannerParent = findViewById(R.id.banner_ad_container);
            if (bannerParent != null) {
                lp = bannerAd.getAdView().getLayoutParams();
                View backgroundLogo = bannerParent.findViewById(R.id.banner_ad_backgroundlogo);
                backgroundLogo.setVisibility(View.GONE);
                bannerAd.release(this, bannerParent);
                bannerAd = null;
            }
            AppUtils.logDebug("Banner ad scrapped.");
        }
        return lp;
    }

    private void removeInterstitial() {
        if (interstitialAd != null) {
            AppUtils.logDebug("Scrapping existing interstitial...");
            // Clearing the callback before dropping the reference means the dropped ad no longer
            // calls back into this activity.
            interstitialAd.setFullScreenContentCallback(null);
            interstitialAd = null;
        }
    }

    /**
     * Hides the now-playing view while search is open and removes the list container's bottom
     * margin so the list fills that space. Showing it again restores a margin equal to the
     * now-playing height minus its shadow. INVISIBLE is used for the fragment view, so it keeps
     * its layout space. Any exception here, such as a missing view, is logged and not rethrown.
     */
    private void setNowPlayingVisible(boolean visible) {
        try {
            LinearLayout view = findViewById(R.id.listfragmentcontainer);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

            View npView = nowPlayingFragment.getView();
            if (npView != null) {
                npView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }

            lp.bottomMargin = visible ?
                    (int) getResources().getDimension(R.dimen.now_playing_fragment_height_minus_shadow) :
                    0;
            view.setLayoutParams(lp);
        } catch (Exception e) {
            AppUtils.logError("couldn't find nowplaying fragment OR listfragmentcontainer view? " + e.getMessage());
        }
    }

    private void setNoFavoritesOverlayVisible(boolean visible) {
        View v = findViewById(R.id.no_favorites_overlay);
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * interceptTouches is the inverse of enabled: passing false marks the tabs as switching.
     * onBackPressed ignores tab-changing back presses while the flag is set.
     */
    private void setCategoryTabsEnabled(boolean enabled) {
        tabLayout.interceptTouches = !enabled;
    }

    /**
     * Always drops the current banner first, so each call rebuilds it from the current DataManager
     * settings. With banners off, the container's minimum height goes to zero and the placeholder
     * logo is hidden, so no empty strip is left.
     */
    private void updateBannerAd() {
        removeBannerAd();

        if (DataManager.hasBanners()) {
            // For banner type 1, the placeholder logo behind the ad takes the adaptive banner
            // height. That height comes from getAdSize and is passed through AppUtils.dpToPxInt
            // before it is set on the logo.
            if (DataManager.getBannerType() == 1) {
                //make the bg logo the correct height
                View v = findViewById(R.id.banner_ad_container).findViewById(R.id.banner_ad_backgroundlogo);
                ViewGroup.LayoutParams lp = v.getLayoutParams();

                int bannerHeight = AdmobBannerAd.getAdSize(this).getHeight();
                AppUtils.logDebug("MainActivity banner: setting adaptive banner height to " + bannerHeight);
                lp.height = AppUtils.dpToPxInt(this, bannerHeight);
                v.setLayoutParams(lp);
            }

            loadBannerAd(null);
        } else {
            findViewById(R.id.banner_ad_container).setMinimumHeight(0);

            View adContainer = findViewById(R.id.banner_ad_container);
            if (adContainer != null) adContainer.findViewById(R.id.banner_ad_backgroundlogo).setVisibility(View.GONE);
        }
    }

    /**
     * If an ad is loaded, this attaches callbacks and shows it. If none is loaded, it only starts
     * a load, so this call shows nothing and a later call may. With resumePlayback, playback is
     * paused when the ad actually appears and resumed when it is dismissed. A failure to show
     * calls neither, because nothing was paused. Each outcome loads the next ad.
     */
    private void showInterstitial(final boolean resumePlayback) {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    AppUtils.logDebug("Interstitial ad closed. Loading next interstitial ad...");
                    reloadInterstitial();
                    if (resumePlayback) PlayerController.resumeAfterInterstitial();
                    super.onAdDismissedFullScreenContent();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    AppUtils.logError("INTERSTITIAL FAILED TO SHOW: " + adError.getMessage() + " - " + adError.getCode());
                    reloadInterstitial();
                    super.onAdFailedToShowFullScreenContent(adError);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    DataManager.markInterstitialShown();
                    if (resumePlayback) PlayerController.pauseForInterstitial();
                    super.onAdShowedFullScreenContent();
                }
            });
            interstitialAd.show(this);
        } else {
            loadInterstitial();
        }
    }

    /**
     * Reads the alert fields from the map keys t (title), m (message), bt (button text), hcb and
     * au. A missing hcb or the value "0" means no No button; any other value adds one. au, when
     * present, becomes the URL the positive button opens. The dialog cannot be cancelled, so one
     * of its buttons must be pressed to close it.
     */
    private void showLaunchAlert(HashMap<String, String> launchAlert) {
        String title = launchAlert.get("t");
        String message = launchAlert.get("m");
        String hcb = launchAlert.get("hcb");
        String buttonText = launchAlert.get("bt");
        boolean hasNo = hcb != null && !hcb.equals("0");
        String au = launchAlert.get("au");
        final Uri url = au != null ? Uri.parse(au) : null;

        AppUtils.logDebug("hcb: " + hasNo);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonText, (dialog, which) -> MainActivity.this.onLaunchAlertButton(title, url, dialog, which));
        if (hasNo)
            builder.setNegativeButton(android.R.string.no, MainActivity::onLaunchAlertNo);
        AppUtils.sendAnalyticsEvent(getApplicationContext(),
                "Launch_Alert_Shown", new String[] {"Title"},
                new String[] {title });
        builder.show();
    }

    /**
     * Called from onDestroy. While a station is playing, it shows the background tutorial toast
     * once, unless the tutorial was already shown or is set to be skipped, and then marks it
     * shown.
     */
    private void notifyRunningInBackground() {
        if (PlayerController.getState() == PlayerController.PlaybackState.PLAYING &&
                !LocalDataManager.isBackgroundTutorialShown(this) &&
                !LocalDataManager.shouldSkipBackgroundTutorial(this)) {
            Toast.makeText(this, '\u266B' + " " + getString(R.string.app_still_running_in_background_tutorial),
                    Toast.LENGTH_LONG).show();
            LocalDataManager.setBackgroundTutorialShown(this);
        }
    }

    /**
     * Slides the fragment's view in from 50 units to the right, or from the left when reversed,
     * over 250 ms with deceleration. dp() makes the offset density-independent. Nothing happens if
     * the view has not been created.
     */
    private void animateFragmentSlide(Fragment fragment, boolean reversed) {
        View view = fragment.getView();
        if (view != null)
            com.github.florent37.viewanimator.ViewAnimator.animate(view).dp().translationX(reversed ? -50 : 50, 0).duration(250).decelerate().start();
    }

    /**
     * Returns early unless a station is playing or loading and the player says a very-high-bitrate
     * warning is due. Only the reason "very_high_bitrate_warning" does anything. While the
     * activity is resumed, any earlier dialog is replaced by a new one; otherwise a short toast is
     * posted to the UI thread.
     */
    private void checkHighBitrate(String reason) {
        //if playing isn't supposed to start, just leave
        if (!PlayerController.isPlayingOrLoading()) return;
        if (!PlayerController.isVeryHighBitrateInterstitialDue()) return;

        final Station s = PlayerController.getCurrentStation();

        if (Objects.equals(reason, "very_high_bitrate_warning")) {
            if (resumed) {
                AppUtils.logDebug("[HighBitrateWarning] Station about to be played is flagged as very high bitrate. Showing warning dialog.");
                dismissHighBitrateDialog();
                Runnable handleCancel = this::onHighBitrateCancel;
                // The No button and a cancel (back key, touch outside) both run
                // onHighBitrateCancel, which stops playback.
                highBitrateDialog = (new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.high_bitrate_station_warning_title, s.getName()))
                        .setMessage(Html.fromHtml(getString(R.string.high_bitrate_station_warning_message)))
                        .setIcon(R.drawable.ic_warning_amber_24dp)
                        .setPositiveButton(R.string.high_bitrate_station_warning_button_yes, this::onHighBitrateConsent)
                        .setNegativeButton(
                                R.string.high_bitrate_station_warning_button_no,
                                (dialog, which) -> runOnDialogButton(handleCancel, dialog, which)
                        )
                        .setOnCancelListener(dialog -> runOnDialogDismiss(handleCancel, dialog))
                        .create()
                );
                highBitrateDialog.show();
            } else {
                AppUtils.logDebug("[HighBitrateWarning] Station about to be played is flagged as very high bitrate. Showing warning toast. (MainActivity is paused)");
                this.runOnUiThread(() -> showHighBitrateToast(s));
            }
        }
    }

    /**
     * Receives the rate dialog's result. Only the positive button marks the app as rated. Negative
     * and every other value, such as the later button, are only logged, and the rate library
     * decides whether to ask again.
     */
    @Override
    public void onClickButton(int result) {
        switch (result) {
            case DialogInterface.BUTTON_NEGATIVE:
                AppUtils.logVerbose("RateNag: User clicked DON'T ASK AGAIN to rate nag.");
                break;
            case DialogInterface.BUTTON_POSITIVE:
                AppUtils.logVerbose("RateNag: User clicked RATE to rate nag.");
                LocalDataManager.markAppRated(this);
                break;
            default:
                AppUtils.logVerbose("RateNag: User clicked no to rate nag. Will try again later.");
                break;
        }
    }

    /**
     * Does nothing while a banner exists, so callers that need a rebuild run removeBannerAd first.
     * A null lp lets the banner use its default params. A missing container throws AssertionError.
     * An unknown banner type is logged and leaves bannerAd null. The container's minimum height is
     * set to the banner's preferred height so the space is reserved before the ad loads.
     */
    private void loadBannerAd(ViewGroup.LayoutParams lp) {
        if (bannerAd == null) {
            int bannerType = DataManager.getBannerType();
            RelativeLayout bannerParent = findViewById(R.id.banner_ad_container);
            if (bannerParent == null)
                throw new AssertionError("no banner parent view in layout?");
            bannerAd = BannerAd.create(bannerType);

            if (bannerAd == null) {
                AppUtils.logError("UNKNOWN BANNER AD TYPE " + bannerType + " COULDN'T INITIALIZE AD BANNER.");
                return;
            }

            bannerAd.setup(this, BannerAd.Placement.List, bannerParent, lp);

            View backLogo = bannerParent.findViewById(R.id.banner_ad_backgroundlogo);
            backLogo.setVisibility(View.VISIBLE);
            bannerParent.setMinimumHeight(bannerAd.getPreferredHeight(this));
        }
    }

    /**
     * Filters the list to the genre, swaps the grouping list out and titles the genre tab.
     * setFilterSelection runs before selectTabByTag, so the onTabSelected that follows finds
     * selectedGenre set and filters again by the same id instead of reopening the grouping list.
     * The back callback is then switched on, so the toolbar back returns to the grouping list
     * through onBackPressed.
     */
    public void onGenreClicked(Tag genre, boolean isDrawerFragment) {
        AppUtils.logDebug("Clicked " + genre + " in genre list fragment.");
        FilterType filterType = FilterType.Genre;
        applyFilterId(filterType, genre.getId());
        setGroupingMode(false, null);
        setFilterSelection(filterType, genre);
        if (isDrawerFragment && tabLayout.getSelectedTabTag() != 21997) {
            //switch tabs
            tabLayout.selectTabByTag(21997);
        }
        updateBackCallback(true);
    }

    /**
     * Does the same as onGenreClicked for provinces and tab 21998. Setting the selection before
     * switching tabs keeps onTabSelected from reopening the province grouping list.
     */
    public void onProvinceClicked(Province province, boolean isDrawerFragment) {
        AppUtils.logDebug("Clicked " + province.getName() + " in province list fragment.");
        FilterType filterType = FilterType.Province;
        applyFilterId(filterType, province.getId());
        setGroupingMode(false, null);
        setFilterSelection(filterType, province);
        if (isDrawerFragment && tabLayout.getSelectedTabTag() != 21998) {
            //switch tabs
            tabLayout.selectTabByTag(21998);
        }
        updateBackCallback(true);
    }

    /**
     * The fragment tag guard stops a double tap from opening two dialogs. When the current list is
     * empty, the all-stations tab is selected first. getRandomSeekSource is read after that
     * switch, so the dialog gets the label of the list it will pick from. Nothing happens while
     * stationListFragment is null.
     */
    private void showRandomSeekDialog() {
        FragmentManager fm = getSupportFragmentManager();
        final String tag = "random_seek_fragment";

        if (fm.findFragmentByTag(tag) == null) {
            if (stationListFragment != null) {
                if (stationListFragment.getStationAdapter(this).getCount() == 0)
                    //the user is on an empty grouped list. switch to all stations
                    tabLayout.selectTabByTag(21995);
                RandomSeekDialog.newInstance(getRandomSeekSource()).show(fm, tag);
            }
        } else {
            AppUtils.logError("Not showing randomseek dialog, because it is probably already on and this is an accidental double tap.");
        }
    }

    /**
     * Handles three cases. If interstitials are disabled, any ad is dropped. If an ad is loaded
     * but not yet shown, so its callback is still null, it is kept. Otherwise, when there is no ad
     * or the ad already had callbacks installed by showInterstitial, it is dropped and a new one
     * is requested. That last case is why reloading after a dismissal fetches a fresh ad.
     */
    private void loadInterstitial() {
        if (!DataManager.isInterstitialEnabled()) {
            AppUtils.logDebug("Interstitials seem to be switched off. Scrapping existing interstitial if any.");
            removeInterstitial();
        } else if (interstitialAd != null && interstitialAd.getFullScreenContentCallback() == null) {
            //already loaded
            AppUtils.logDebug("beginLoadingInterstitial: Interstitial is already loaded and in place. Doing nothing.");
        } else {
            interstitialAd = null;
            final String adUnitId = AdmobBannerAd.getInterstitialAdUnitId(this);
            AppUtils.logDebug("Loading interstitial (ad unit: " + adUnitId + ")... (BTW This is " + this + ") ");

            InterstitialAd.load(this,
                    adUnitId,
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            interstitialAd = ad;
                            AppUtils.logDebug("Interstitial ad loaded.");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadError) {
                            interstitialAd = null;
                            AppUtils.logDebug("Interstitial ad failed to load. " + loadError.getMessage());
                        }
                    }
            );
        }
    }

    /**
     * Used from the interstitial callbacks; it is the same as loadInterstitial.
     */
    private void reloadInterstitial() {
        loadInterstitial();
    }

    /**
     * Acts only when no station is selected. The stored id defaults to -1, and only ids above zero
     * that still exist in DataManager are selected. The station is only selected, not played,
     * unless autoplay on launch is enabled. It runs from the first onResume when data is ready and
     * from onFetchAndPreparePlayerTaskCompleted.
     */
    public void restoreLastStation() {
        Context c = getApplicationContext();
        if (PlayerController.getCurrentStation() == null) {
            int lastStationId = LocalDataManager.getLastPlayedStationId(c, -1);
            if (lastStationId > 0) {
                Station s = DataManager.getStationById(lastStationId);
                if (s != null) {
                    AppUtils.logDebug("Last played station set to: " + s.getName());
                    PlayerController.selectStation(s);
                    if (LocalDataManager.isAutoplayOnLaunch(c)) //autoplay at startup is set
                        PlayerController.beginPlayingCurrentStation(false);
                }
            }
        }
    }

    /**
     * Points the adapter at the given genre or province id and reloads it. Favorites editing is
     * turned off because a filtered list is never the favorites list.
     */
    public void applyFilterId(FilterType filterType, int id) {
        StationListAdapter fromAdapter = stationListFragment.getStationAdapter(this);
        fromAdapter.setListSource(filterType, id);
        fromAdapter.reload();
        stationListFragment.setFavoritesEditable(false);
    }

    /**
     * Accepts only 991 (all stations) and 992 (favorites); any other id throws AssertionError.
     * Only the favorites list is made editable. Nothing happens when the adapter is null.
     */
    public void applyTabFilter(int tabId) {
        StationListAdapter fromAdapter = stationListFragment.getStationAdapter(this);
        if (fromAdapter != null) {
            boolean isFavEdit = false;

            switch (tabId) {
                case 991: // all stations
                    //nothing to do
                    break;
                case 992: // favorites
                    isFavEdit = true;
                    break;
                default:
                    throw new AssertionError("invalid filter type");
            }

            fromAdapter.setListType(tabId);
            fromAdapter.reload();
            stationListFragment.setFavoritesEditable(isFavEdit);
        }
    }

    private void showRateNag() {
        AppUtils.showRateDialog(this);
    }

    /**
     * Shows the touch-blocking overlay and moves it to the front so it covers the now-playing
     * panel. A fresh suggestion adapter is attached each time, and onSearchViewClosed sets it back
     * to null.
     */
    private void openSearch() {
        AppUtils.logDebug("Search button pressed");
        SessionManager.logAnalyticsEvent("Search Opened", null, null);

        //enable touch blocking background for search view
        searchOverlay.setVisibility(View.VISIBLE);
        //put on top of nowplaying
        searchOverlay.getParent().bringChildToFront(searchOverlay);

        searchView.setAdapter(new SearchSuggestionAdapter((this)));
        searchView.setOnItemClickListener(this::onSearchItemClick);
        searchView.setTintViewVisible(true);
        searchView.showSearch();
    }

    /**
     * Schedules the inactivity notification for the current station when that feature is enabled;
     * without a station or with the feature off, all such notifications are cancelled.
     */
    private void updatePlaybackNotification() {
        Context c = getApplicationContext();
        Station s = PlayerController.getCurrentStation();
        if (s != null && DataManager.isInactivityNotificationsEnabled()) {
            InactivityPokeNotificationScheduler.scheduleNotification(
                    c,
                    s.getName(),
                    s.getId(), 0);
        } else {
            InactivityPokeNotificationScheduler.cancelAllNotifications(c);
        }
    }

    /**
     * Runs on each EVENT_INIT_DATA_UPDATED message, so it can run more than once. Its order
     * matters. Ads and the last station are set up before interaction is unlocked, which releases
     * the lock taken in onResume; on a second run with no lock held, setInteractionEnabled only
     * logs a warning. A tag of -1 means no tab is selected yet, so all stations is chosen. The
     * launch alert comes last.
     */
    private void onFetchAndPreparePlayerTaskCompleted() {
        //we got init data
        animateProgressBar(false);
        updateBannerAd();
        loadInterstitial();
        restoreLastStation();

        //unlock user interaction
        setInteractionEnabled(true);

        //no tab selected yet: select all stations
        if (tabLayout.getSelectedTabTag() == -1)
            tabLayout.selectTabByTag(21995);

        updatePlaybackNotification();

        HashMap<String, String> launchAlert = DataManager.getLaunchAlertData();
        if (launchAlert != null) {
            AppUtils.logDebug("Launch alert exists. Showing alert...");
            showLaunchAlert(launchAlert);
        } else {
            AppUtils.logDebug("No launch alert found in init data.");
        }
    }

    /**
     * Selects the station and starts playback, then scrolls the station list to show that station.
     */
    public void playStation(Station station) {
        AppUtils.logDebug("Clicked search result: " + station.getName());
        PlayerController.selectStation(station);
        PlayerController.beginPlayingCurrentStation(true);

        stationListFragment.scrollToStation(station);
    }

    /**
     * With enabled set, the grouping fragment is set up for filterType and that type's selection
     * is cleared; with enabled false, filterType is not used and may be null. The fragment is
     * replaced only when the requested mode differs from what is shown. Tabs stay locked for 250
     * ms while the replacement animates, and onBackPressed also checks that lock.
     */
    public void setGroupingMode(boolean enabled, FilterType filterType) {
        AppUtils.logDebug("setGroupingListMode: on:" + enabled + " type:" + filterType);
        androidx.fragment.app.Fragment frag = stationListFragment;
        if (enabled) {
            groupingFragment.setup(this, filterType);
            frag = groupingFragment;
            setFilterSelection(filterType, null);
        }

        if (enabled != isGroupingListShown()) {
            setCategoryTabsEnabled(false);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.listfragmentcontainer, frag, "frag replace tag");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            tabLayout.postDelayed(this::enableCategoryTabs, 250);
            ft.commit();
        }
        updateBackCallback(false);

        if (enabled)
            setNoFavoritesOverlayVisible(false);
        else
            updateFavoritesOverlay();
    }

    /**
     * Fades from the opposite alpha to the target. When showing, the bar becomes VISIBLE first so
     * the fade-in can be seen. When hiding, setProgressVisible runs at the end of the fade to set
     * GONE and put alpha back to 1.
     */
    public void animateProgressBar(boolean visible) {
        final int visValue = visible ? View.VISIBLE : View.GONE;
        final float alpha = visible ? 1f : 0f;
        progressBar.setAlpha(visible ? 0f : 1f);
        if (visible) progressBar.setVisibility(visValue);
        progressBar.animate().alpha(alpha).withEndAction(() -> {
            setProgressVisible(visible, visValue);
        });
    }

    private void enableCategoryTabs() {
        setCategoryTabsEnabled(true);
    }

    /**
     * The early return compares references, so passing the object already selected leaves the tab
     * title alone. A non-null target shows its name with a cancel icon; null restores the default
     * title with an arrow. filterTarget must be a Tag for Genre and a Province for Province, or
     * the cast throws.
     */
    public void setFilterSelection(FilterType filterType, Object filterTarget) {
        switch (filterType) {
            case Genre:
                if (selectedGenre == filterTarget) return;
                selectedGenre = (Tag) filterTarget;
                if (selectedGenre != null) {
                    tabLayout.setTabTitle(
                            21997,
                            selectedGenre.getName(),
                            CategoryTabLayout.IconState.Cancel_X);
                } else {
                    tabLayout.setTabTitleRes(
                            21997,
                            R.string.category_title_kategoriler,
                            CategoryTabLayout.IconState.Arrow);
                }
                break;
            case Province:
                if (selectedProvince == filterTarget) return;
                selectedProvince = (Province) filterTarget;
                if (selectedProvince != null) {
                    tabLayout.setTabTitle(
                            21998,
                            selectedProvince.getName(),
                            CategoryTabLayout.IconState.Cancel_X);
                } else {
                    tabLayout.setTabTitleRes(
                            21998,
                            R.string.category_title_yerel,
                            CategoryTabLayout.IconState.Arrow);

                }
        }
    }

    /**
     * The overlay shows only when the favorites tab (21996) was the last selected and the
     * favorites list is empty.
     */
    public void updateFavoritesOverlay() {
        boolean visible =
                lastSelectedTab == 21996 &&
                        LocalDataManager.getFavoriteStations().size() == 0;
        setNoFavoritesOverlayVisible(visible);
    }

    /**
     * Passes onBackPressed as the drawer's back action, so the toolbar back button and the system
     * back key follow the same rules. Nothing happens while there is no action bar.
     */
    public void updateBackCallback(boolean onOrOff) {
        if (getSupportActionBar() != null) {
            drawerHelper.setBackButtonAction(
                    onOrOff,
                    this::onBackPressed
            );
        }
    }

    /**
     * A null item is looked up in the stored menu; before the menu exists, this returns early. In
     * favorites editing, the icon shows whether the list's own sorting mode is on. Otherwise it
     * shows popularity or alphabetical order.
     */
    public void updateSortIcon(MenuItem item, boolean isFavoritesEditable) {
        if (item == null) {
            if (optionsMenu == null) return;
            item = optionsMenu.findItem(R.id.action_change_sorting_order);
        }

        if (isFavoritesEditable) {
            item.setIcon(stationListFragment.isSortingActive() ?
                    R.drawable.ic_filter_list_white_24dp :
                    R.drawable.ic_filter_list_no_fill_white_24dp);
        } else {
            boolean isOrderByPopular = SessionManager.getSortOrder() == SessionManager.SortOrder.Popularity;
            item.setIcon(isOrderByPopular ?
                    R.drawable.ic_arrow_drop_down_circle_24dp :
                    R.drawable.ic_sort_by_alpha_white_24dp
            );
        }
    }

    /**
     * true releases the current lock and false creates and starts a new one unless one is held, so
     * interactionLock is non-null while a lock is held. onResume locks when station data isn't
     * ready, and onFetchAndPreparePlayerTaskCompleted releases it.
     */
    void setInteractionEnabled(boolean enabled) {
        if (enabled) {
            if (interactionLock != null) {
                interactionLock.e();
                interactionLock = null;
            } else {
                AppUtils.logWarn("setUserInteractionEnabled:true called while already enabled");
            }
        } else if (interactionLock == null) {
            interactionLock = new n6.g_2(this).u();
            interactionLock.p();
        }
    }

    /**
     * Any exception, for example while stationListFragment is null, makes this return null.
     */
    public String getRandomSeekSource() {
        try {
            return stationListFragment.getAdapterLabel(getApplicationContext());
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Sets up the tab bar. Tabs are identified by integer tags, and a tab with no tag yet is
     * ignored in both selection handlers.
     */
    private void initTabs() {
        tabLayout = findViewById(R.id.tabs);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Object tagObj = tab.getTag();

                if (tagObj == null) return; //tab yüklenmedi

                int tag = (int) tagObj;
                boolean switchFragment;
                boolean backCallbackOn;
                boolean animate;

                // Each case sets three flags: switchFragment (the station list must be shown),
                // backCallbackOn and animate. For genres or provinces with no selection, the case
                // opens the grouping list instead, and nothing else is needed.
                switch (tag) {
                    case 21995: // all stations
                        AppUtils.logDebug("Chosen tab: Tum Radyolar");
                        applyTabFilter(991);
                        SessionManager.logAnalyticsEvent("Station List", "All Stations", null);
                        switchFragment = true;
                        backCallbackOn = false;
                        animate = true;
                        break;
                    case 21996: // favorites
                        AppUtils.logDebug("Chosen tab: Favoriler");
                        applyTabFilter(992);
                        SessionManager.logAnalyticsEvent("Station List", "Favorites", null);
                        switchFragment = true;
                        backCallbackOn = false;
                        animate = true;
                        break;
                    case 21997: // genres
                        if (selectedGenre == null) {
                            setGroupingMode(true, FilterType.Genre);
                            switchFragment = false;
                            backCallbackOn = false;
                            animate = false;
                            break;
                        }
                        AppUtils.logInfo("Filtering to the last selected genre: " + selectedGenre);
                        applyFilterId(FilterType.Genre, selectedGenre.getId());
                        switchFragment = true;
                        backCallbackOn = true;
                        animate = true;
                        break;
                    case 21998: // provinces
                        if (selectedProvince == null) {
                            setGroupingMode(true, FilterType.Province);
                            switchFragment = false;
                            backCallbackOn = false;
                            animate = false;
                            break;
                        }
                        AppUtils.logInfo("Filtering to the last selected province: " + selectedProvince);
                        applyFilterId(FilterType.Province, selectedProvince.getId());
                        switchFragment = true;
                        backCallbackOn = true;
                        animate = true;
                        break;
                    default:
                        switchFragment = false;
                        backCallbackOn = false;
                        animate = true;
                        break;
                }

                // If the station list is needed while the grouping list is shown, it is swapped
                // back. The slide is skipped because the fragment transaction has its own
                // transition.
                if (switchFragment && isGroupingListShown()) {
                    setGroupingMode(false, null);
                    animate = false;
                }

                updateBackCallback(backCallbackOn);
                stationListFragment.scrollToTop();
                tabLayout.updateTabTextColor(tab, true);

                //section change animation determine
                if (animate) {
                    // The direction comes from the previous tab's position. For example, if the
                    // old tab is at index 2 and the new one at 0, then 0 < 2 and the view slides
                    // in from the left. lastSelectedTab is still the old tag at this point,
                    // because it is updated only after this loop.
                    int c = tabLayout.getTabCount();
                    int pos = tab.getPosition();
                    boolean reversedAnim = false;
                    for (int i = 0; i < c; ++i) {
                        TabLayout.Tab previousTab = tabLayout.getTabAt(i);
                        if (previousTab != null && Objects.equals(previousTab.getTag(), lastSelectedTab)) {
                            reversedAnim = pos < i;
                            break;
                        }
                    }
                    animateFragmentSlide(stationListFragment, reversedAnim);
                }

                try {
                    lastSelectedTab = tag;
                    AppUtils.logDebug("LastSelectedTab saved: " + lastSelectedTab);
                } catch (NullPointerException npe) { //dev error: tag not set on tab
                    throw new AssertionError("tag your tabs");
                }

                updateFavoritesOverlay();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tabLayout.updateTabTextColor(tab, false);
            }

            // Reselecting the genre or province tab clears its selection. If the station list is
            // showing, onTabSelected then runs again and, with the selection now null, opens the
            // grouping list. If the grouping list is already shown, only the title is reset.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Object tagObj = tab.getTag();
                if (tagObj == null) return; //tab yüklenmedi
                AppUtils.logDebug("Tab Reselected " + tagObj);

                int tag = (int) tagObj;

                switch (tag) {
                    case 21997:
                    case 21998:
                        switch (tag) {
                            case 21997:
                                setFilterSelection(FilterType.Genre, null);
                                break;
                            case 21998:
                                setFilterSelection(FilterType.Province, null);
                                break;
                        }
                        if (!isGroupingListShown())
                            onTabSelected(tab);
                }
            }
        });
    }

    /**
     * Must run before initFragments and initTabs, which look up views in this layout. A toolbar
     * tap scrolls the station list to the top.
     */
    private void initViews() {
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            toolbar.setOnClickListener(this::onToolbarClick);
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        drawerHelper = new NavDrawerController(
                this,
                (DrawerLayout) findViewById(R.id.drawer_layout),
                toolbar,
                navigationView.getMenu()
        );

        progressBar = findViewById(R.id.main_init_fetch_progressbar);

        navigationView.setNavigationItemSelectedListener(this);

        searchOverlay = findViewById(R.id.search_overlay_container);
    }

    /**
     * After recreation, the fragment already in the container is reused, and the other list
     * fragment is created new. A station list is added only when the container is empty. The
     * now-playing fragment is recovered or added in the same way.
     */
    private void initFragments() {
        AppUtils.logDebug("Initializing MainActivity fragments...");
        FragmentManager fm = getSupportFragmentManager();
        Fragment lFrag = fm.findFragmentById(R.id.listfragmentcontainer);

        if (lFrag instanceof StationListFragment) {
            stationListFragment = (StationListFragment) lFrag;
        } else {
            stationListFragment = new StationListFragment();
        }

        if (lFrag instanceof GroupingFragment) {
            groupingFragment = (GroupingFragment) lFrag;
        } else {
            groupingFragment = new GroupingFragment();
        }

        if (lFrag == null) {
            fm.beginTransaction().add(R.id.listfragmentcontainer, stationListFragment).commit();
        }

        Fragment npLayoutFragment = fm.findFragmentById(R.id.now_playing_fragment);
        if (npLayoutFragment == null) {
            AppUtils.logDebug("Creating NowPlaying...");
            nowPlayingFragment = new NowPlayingFragment();
            fm.beginTransaction().add(R.id.now_playing_fragment, nowPlayingFragment).commit();
        } else {
            nowPlayingFragment = (NowPlayingFragment) npLayoutFragment;
        }
    }

    /**
     * Called from onCreateOptionsMenu, so searchView is null until the menu exists; onBackPressed
     * checks for that. Submitting plays the first suggestion. It returns false when a station was
     * found and true, after a toast, when none was.
     */
    private void initSearchView() {
        searchView = findViewById(R.id.search_view);

        searchView.setOnQueryTextListener(new RKMaterialSearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                Station firstResult = (Station) searchView.getFirstSuggestionIfExists();
                if (firstResult != null) {
                    playStation(firstResult);
                    return false;
                }

                AppUtils.logDebug("No station containing keyword '" + query + "' could be found.");
                Toast.makeText(MainActivity.this.getApplicationContext(),
                        "Sonu\u00e7 bulunamad\u0131. Araman\u0131z\u0131 g\u00f6zden ge\u00e7irip tekrar deneyin.",
                        Toast.LENGTH_SHORT
                ).show();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnSearchViewListener(new RKMaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                setNowPlayingVisible(false);
            }

            // Undoes openSearch. The overlay is moved back to index 0, the bottom of its parent's
            // drawing order, and hidden, and the now-playing panel is shown again.
            @Override
            public void onSearchViewClosed() {
                AppUtils.logDebug("Search view closed.");
                //close the touch blocking background
                searchView.setOnItemClickListener(null);
                searchView.setAdapter(null);
                searchView.setTintViewVisible(false);

                ViewGroup parent = (ViewGroup) searchOverlay.getParent();
                parent.removeView(searchOverlay);
                parent.addView(searchOverlay, 0);
                searchOverlay.setVisibility(View.GONE);

                setNowPlayingVisible(true);
            }
        });
        searchView.setHint(getString(R.string.searchbar_hint));
    }

    /**
     * The dismissal is posted to the UI thread, and dismissDialog clears the field when it runs.
     */
    private void dismissHighBitrateDialog() {
        if (highBitrateDialog != null) {
            runOnUiThread(this::dismissDialog);

        }
    }

    /**
     * Returns true for every VIEW intent with data, whether it acted or not, so
     * handleStarterIntent clears the intent either way. It returns false for anything else. Only a
     * first path segment of "dinle" followed by a numeric second segment plays a station.
     */
    private boolean handleAppLinkIntent(Intent intent) {
        final String action = intent.getAction();
        final Uri data = intent.getData();

        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            List<String> pathSegments = data.getPathSegments();
            int nPathSegments = pathSegments.size();
            if (nPathSegments >= 1) {
                final String firstSegment = pathSegments.get(0);
                switch (firstSegment) {
                    case "dinle":
                        if (nPathSegments >= 2) {
                            //we have a station id
                            try {
                                int rkStationId = Integer.parseInt(pathSegments.get(1));
                                // Integer division maps the link id to a station id. For example,
                                // 241056 / 124 = 1944, and 1944 - 1942 = 2. Ids from 241056 to
                                // 241179 all give station 2. Without loaded station data the link
                                // is skipped silently.
                                int sourceId = rkStationId / 124 - 1942;
                                if (DataManager.hasStations()) {
                                    Station station = DataManager.getStationById(sourceId);
                                    if (station != null) {
                                        PlayerController.setStation(station, true, false);
                                        AppUtils.logError("[handleAndroidAppLinkIntent] got 'dinle' applink " + data + ", and found the corresponding station: " + station.getName() + ". Playing it.");
                                    } else {
                                        AppUtils.logError("[handleAndroidAppLinkIntent] got 'dinle' applink " + data + ", but station with id " + sourceId + " was not found. not handling.");
                                    }
                                }
                            } catch (NumberFormatException ex) {
                                AppUtils.logError("[handleAndroidAppLinkIntent] got 'dinle' applink " + data + ", but it has a non-numeric station id. not handling.");
                            }
                        } else {
                            AppUtils.logError("[handleAndroidAppLinkIntent] got 'dinle' applink " + data + ", but it does not have a station id. not handling.");
                        }
                        break;
                    default:
                        //other paths are ignored
                        break;
                }
            } else {
                AppUtils.logError("[handleAndroidAppLinkIntent] got applink " + data + ", but it does not seem to have any path components. not handling.");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true for every play-from-search intent, whatever the outcome. A null or empty query
     * plays the current station, or the first station if none is selected, and starts it only when
     * it is not already playing. Otherwise the single best match from searchStations is played.
     * Without station data the request is ignored. An analytics event records which of these
     * outcomes happened.
     */
    private boolean handleMediaSearchIntent(Intent intent) {
        final String action = intent.getAction();
        if (action != null && action.equals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)) {
            //A search item was requested to be played from the search bar
            final String query = intent.getStringExtra(SearchManager.QUERY);
            AppUtils.logDebug("INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH intent received with query: " + query);
            String queryResult;

            if (DataManager.hasStations()) {
                if (query == null || query.length() == 0) {
                    //note: queryResult is meant for analytics
                    if (PlayerController.getCurrentStation() == null) PlayerController.selectStation(DataManager.getStations().get(0));
                    if (PlayerController.getState() != PlayerController.PlaybackState.PLAYING) PlayerController.beginPlayingCurrentStation(false);
                    queryResult = "NoQuery-PlayMostRecentStation";
                } else {
                    ArrayList<me.xdrop.fuzzywuzzy.model.BoundExtractedResult<Station>> results = DataManager.searchStations(query, 1, null);
                    if (results != null && results.size() > 0) {
                        Station station = results.get(0).getReferent();
                        AppUtils.logDebug("INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH: found station based on query (" + query + "): " + station);
                        PlayerController.setStation(station, true, false);
                        queryResult = "Queried-FoundResults";
                    } else {
                        AppUtils.logDebug("INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH: Couldn't find any stations based on query '" + query + "'");
                        queryResult = "Queried-NoResults";
                    }
                }
            } else {
                //ignore request
                AppUtils.logDebug("INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH: Station data was not ready, ignoring intent.");
                queryResult = "Ignored-NoStationData";
            }

            AppUtils.sendAnalyticsEvent(this,
                    "External_Search", new String[] { "source", "query", "result" },
                    new String[] { "INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH", query, queryResult });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tries media search, then app link, then the "type" extra. Any non-null type counts as
     * handled, even one other than play_station.
     */
    private void handleStarterIntent(Intent intent) {
        AppUtils.logDebug(this + " handleStarterIntentIfAny: " + intent + " " + intent.getAction());
        boolean hasBeenHandled = handleMediaSearchIntent(intent);
        if (!hasBeenHandled) {
            hasBeenHandled = handleAppLinkIntent(intent);
        }
        if (!hasBeenHandled) {
            final String intentType = intent.getStringExtra("type");
            if (intentType != null) {
                if (intentType.equals("play_station")) {
                    AppUtils.logDebug("MainActivity started with a station to autoplay.");
                    int stationId = intent.getIntExtra("station_id", -1);
                    // A push message's data comes as strings.
                    if (stationId == -1 && intent.getStringExtra("station_id") != null) stationId = Integer.parseInt(intent.getStringExtra("station_id"));
                    if (stationId != -1) {
                        Station s = DataManager.getStationById(stationId);
                        if (s != null) {
                            AppUtils.logDebug("handleStarterIntentIfAny: WE GOT THE INTENT " + intent + " with station " + s.getName());
                            PlayerController.setStation(s, true, false);

                            final String subtype = intent.getStringExtra("subtype");
                            AppUtils.sendAnalyticsEvent(getApplicationContext(),
                                    "Intent_Launch", new String[]{ "Station", "Subtype" },
                                    new String[]{ PlayerController.getCurrentStation().getName(), subtype == null ? "N/A" : subtype });
                        } else {
                            AppUtils.logError("MainActivity got starter intent with play_station, but with non-existing station id " + stationId + ". Just launched the intent and doing nothing.");
                        }
                    }
                }
                hasBeenHandled = true;
            }
        }

        // onResume calls this with getIntent() on every resume, so a handled intent is stripped of
        // extras, action, data and flags to stop the same request from running again.
        if (hasBeenHandled) {
            //clear the handled intent
            intent.replaceExtras(new Bundle());
            intent.setAction("");
            intent.setData(null);
            intent.setFlags(0);
        }
    }

    /**
     * startTime is recorded first because mustShowInterstitial measures from it. On a fresh start,
     * the opening tab is favorites when isOpeningPageOne is set, otherwise all stations; on
     * recreation, the saved tag is used, defaulting to all stations. Views are set up before
     * fragments and tabs because both look up views. Ads initialize last, and their callback sets
     * consent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startTime = new Date().getTime();

        AppUtils.logDebug(new StringBuilder("MainActivity onCreate ")
                .append(savedInstanceState != null ? " savedState:" + savedInstanceState : "")
                .append(" NightMode: ")
                .append(LocalDataManager.isNightModeSet(getApplicationContext()))
                .toString());

        if (savedInstanceState == null) {
            AppUtils.logDebug("MainActivity creating...");
            lastSelectedTab = LocalDataManager.isOpeningPageOne(getApplicationContext()) ?
                    21996 :
                    21995;
        } else {
            AppUtils.logDebug("MainActivity recreating...");
            //get last selected tab tag
            lastSelectedTab = savedInstanceState.getInt(KEY_TAB_TAG, 21995);
        }

        if (!SessionManager.isLaunched())
            SessionManager.onApplicationLaunch(RKApplication.getAppContext(), "MainActivity");

        initViews();
        showRateNagIfNeeded();
        initFragments();
        initTabs();

        //nofav overlay button
        Button btn = findViewById(R.id.button_nofav_search_link);
        if (btn != null)
            btn.setOnClickListener(this::onNoFavoritesSearchClick);

        updateBannerAd();

        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        MobileAds.initialize(this, this::onAdsInitialized);
    }

    /**
     * Runs after Mobile Ads initialization and gives data-use consent to the two mediation SDKs.
     */
    private void onAdsInitialized(InitializationStatus initializationStatus) {
        AppUtils.logDebug("Admob post init: Setting Ad network GDPR consent params...");
        Chartboost.addDataUseConsent(this, new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL));
        IronSource.setConsent(true);
        AppUtils.logDebug("Admob post init: Admob MobileAds initialization complete.");
    }

    private void onNoFavoritesSearchClick(View view) {
        openSearch();
    }

    /**
     * The background tutorial toast runs while a station may still be playing, before EventBus
     * unregistration. The banner is released from the view it is actually attached to. The drawer
     * controller is unregistered after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        AppUtils.logDebug(this + " onDestroy");
        notifyRunningInBackground();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);

        //scrap banner ad object to reflect its life cycle
        if (bannerAd != null) {
            ViewGroup parent = (ViewGroup) bannerAd.getAdView().getParent();
            bannerAd.release(this, parent);
            bannerAd = null;
        }

        super.onDestroy();

        if (drawerHelper != null) {
            drawerHelper.unregisterEventBus();
            drawerHelper = null;
        }
    }


    /**
     * For a terminate request, setIntent stores the intent so that onResume sees the flag and
     * returns early, and then the task is finished. Any other intent is handled at once.
     * getIntent() still returns the earlier intent here, which was already cleared if it was
     * handled.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppUtils.logInfo("MainActivity got onNewIntent: " + intent);

        if (intent.getBooleanExtra("STARTING_PARAM_APP_IS_BEING_TERMINATED", false)) {
            setIntent(intent);
            AppUtils.logDebug("MainActivity terminating itself due to terminate intent received.");
            finishAndRemoveTask();
        } else {
            handleStarterIntent(intent);
        }
    }

    /**
     * The search view is set up here because its menu item exists only from this point. The sort
     * icon depends on whether the list is in favorites editing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        optionsMenu = menu;

        initSearchView();

        updateSortIcon(null, stationListFragment.isFavoritesEditable());

        return true;
    }

    /**
     * While the grouping list is shown, the sort item does nothing but is still consumed. In
     * favorites editing, the fragment's own sorting mode is toggled. Otherwise the global sort
     * order flips between popularity and alphabetical, and the reused toast shows the new order.
     * The random item opens its dialog and still falls through to super.
     */
    @SuppressLint("ShowToast")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            openSearch();
            return true;
        } else if (id == R.id.action_change_sorting_order) {
            if (!isGroupingListShown()) {
                boolean ordersItself = stationListFragment.isFavoritesEditable();
                if (ordersItself) {
                    stationListFragment.toggleSortingMode();
                } else {
                    SessionManager.toggleSortOrder();
                    boolean newIsPopular = SessionManager.getSortOrder() == SessionManager.SortOrder.Popularity;
                    String text = getString(
                            newIsPopular ?
                                    R.string.populariteye_gore_siralama :
                                    R.string.alfabetik_siralama
                    );

                    if (toast != null)
                        toast.setText(text);
                    else
                        AppUtils.positionToast(toast = Toast.makeText(
                                getApplicationContext(), text, Toast.LENGTH_SHORT));

                    toast.show();

                    SessionManager.logAnalyticsEvent("Sorting Order Change", null, null);

                    updateSortIcon(item, ordersItself);
                }
            }
            return true;
        } else if (id == R.id.action_random) {
            showRandomSeekDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * resumed is cleared right away, so playback events that arrive while paused use the toast
     * path and skip ads and the rate dialog.
     */
    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
        resumed = false;

        if (bannerAd != null) {
            AppUtils.logDebug("Pausing banner...");
            bannerAd.pause();
        }

        SessionManager.logBag.pause();

        if (drawerHelper != null)
            drawerHelper.cancelTickerUpdates();
    }

    /**
     * Only the popularity order sets an icon here; for alphabetical order the icon already on the
     * item is kept.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (SessionManager.getSortOrder() == SessionManager.SortOrder.Popularity) {
            AppUtils.logVerbose("Restoring correct navbar icon (popularity sort)");
            menu.findItem(R.id.action_change_sorting_order).setIcon(R.drawable.ic_arrow_drop_down_circle_24dp);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A terminate intent returns before anything else. The starter intent is checked on every
     * resume, and handled intents are cleared so they act once. Interaction is locked until
     * station data exists. The saved tab is reselected only when data is ready, and the selection
     * goes through onTabSelected.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
        resumed = true;

        if (getIntent().getBooleanExtra("STARTING_PARAM_APP_IS_BEING_TERMINATED", false)) return;

        handleStarterIntent(getIntent());
        AppUtils.logDebug("MainActivity resuming...");

        boolean isReady = DataManager.hasStations();
        if (!isReady) setInteractionEnabled(false);

        if (!initialized) {
            if (isReady) {
                restoreLastStation();
            }
            initialized = true;
        }

        if (bannerAd != null) {
            AppUtils.logDebug("Resuming banner...");
            bannerAd.resume();
        }

        //restore previously selected tab
        if (isReady &&
                lastSelectedTab != -1 &&
                tabLayout.getSelectedTabTag() != lastSelectedTab) {
            AppUtils.logDebug("Restoring last selected tab (even though we may not be needing it at this time) " + lastSelectedTab);
            tabLayout.selectTabByTag(lastSelectedTab);
        }

        SessionManager.logBag.resume();
        SessionManager.onMainActivityResumed(this);

        if (drawerHelper != null)
            drawerHelper.refreshIfDrawerOpen();

    }

    /**
     * Only a non-negative tag is saved, and onCreate falls back to all stations when the key is
     * absent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //save current tab
        if (lastSelectedTab >= 0) {
            outState.putInt(KEY_TAB_TAG, lastSelectedTab);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Messages are told apart by their string. EVENT_STATION_CHANGED dismisses any open warning
     * before checking the new station again. On PLAYING, the rate dialog has priority: an
     * interstitial is shown only when the rate dialog did not open, the app is not ad-free, enough
     * time has passed since startTime and the player allows it. LOADING checks the bitrate, and
     * STOPPED dismisses the warning.
     */
    @Subscribe
    public void onEvent(EventMessage eventBusMessage) {
        switch (eventBusMessage.getMessage()) {
            case "EVENT_INIT_DATA_UPDATED":
                onFetchAndPreparePlayerTaskCompleted();
                break;

            case "EVENT_FAVORITES_EDITED":
                if (!isGroupingListShown()) {
                    updateFavoritesOverlay();
                }
                break;

            case "EVENT_STATION_CHANGED":
                dismissHighBitrateDialog();

                if (PlayerController.getCurrentStation() != null && PlayerController.getState() == PlayerController.PlaybackState.PLAYING) {
                    checkHighBitrate("very_high_bitrate_warning");
                }
                break;

            case "EVENT_PLAYING_STATE_CHANGED":
                if (PlayerController.getState() == PlayerController.PlaybackState.PLAYING) {
                    //we should/might want show an ad
                    if (resumed && !PlayerController.isInterstitialShowing()) {
                        if (SessionManager.isLatestBuildUnrated(getApplicationContext())
                                && hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(this)) {
                            //rate nag is on deck!
                            AppUtils.logDebug("Showing rate nag..");
                        } else if (!AppUtils.isAdFree(this) &&
                                DataManager.mustShowInterstitial(startTime) &&
                                PlayerController.canShowInterstitials()) {
                            AppUtils.logDebug("Time for interstitial. Showing interstitial if available...");
                            showInterstitial(true);
                        }
                    }
                    // Runs on every switch to PLAYING, whether or not the activity is resumed.
                    SessionManager.showBatterySaverWarning(this);
                } else if (PlayerController.getState() == PlayerController.PlaybackState.LOADING) {
                    checkHighBitrate("very_high_bitrate_warning");
                } else if (PlayerController.getState() == PlayerController.PlaybackState.STOPPED) {
                    dismissHighBitrateDialog();
                }
                break;

        }
    }

    /**
     * Runs on the UI thread through dismissHighBitrateDialog and clears the field after
     * dismissing.
     */
    private void dismissDialog() {
        highBitrateDialog.dismiss();
        highBitrateDialog = null;
    }

    private void showHighBitrateToast(Station s) {
        Toast.makeText(
                getApplicationContext(),
                Html.fromHtml(getString(R.string.high_bitrate_station_warning_message_short, s.getName())),
                Toast.LENGTH_LONG
        ).show();
    }

    private void onToolbarClick(View v) {

        if (stationListFragment != null && !isGroupingListShown())
            stationListFragment.scrollToTop();
    }

    /**
     * The search closes even when the clicked position holds no station.
     */
    private void onSearchItemClick(AdapterView adapterView, View view, int position, long id) {
        Station station = (Station) adapterView.getItemAtPosition(position);
        if (station != null)
            playStation(station);
        searchView.closeSearch();
    }

    /**
     * Each press handles the first matching case in this order: drawer, expanded now-playing
     * panel, open search, grouping list (back to all stations), filtered genre or province list
     * (back to its grouping list), back stack, and finally moving the task to the back.
     * super.onBackPressed runs only if moving the task fails. Tab changes are skipped while
     * interceptTouches is set during a fragment swap.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (nowPlayingFragment.isSheetExpanded()) {
            nowPlayingFragment.setSheetExpanded(false);
        } else if (searchView != null && searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else if (isGroupingListShown()) {
            if (!tabLayout.interceptTouches) {
                tabLayout.selectTabByTag(21995);
            }
        } else {
            switch (tabLayout.getSelectedTabTag()) {
                case 21997:
                    //open categories
                    if (!tabLayout.interceptTouches)
                        setGroupingMode(true, FilterType.Genre);
                    break;
                case 21998:
                    //open provinces
                    if (!tabLayout.interceptTouches)
                        setGroupingMode(true, FilterType.Province);
                    break;
                default:
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStackImmediate();
                    } else {
                        //nowhere to go back here, leave app
                        if (moveTaskToBack(false)) {
                            AppUtils.logDebug("onBackPressed: Task was moved to back.");
                        } else {
                            super.onBackPressed();
                        }
                    }
                    break;
            }
        }
    }


    /**
     * For the genre and province items, the selection is cleared and the grouping list is opened
     * unless it is already shown for that type, before the tab is selected. Any section item
     * collapses the expanded now-playing panel. The return value comes from the drawer controller.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        boolean isSectionItem = true;
        if (id == R.id.nav_tum_radyolar) {
            tabLayout.selectTabByTag(21995);
        } else if (id == R.id.nav_kategoriler) {
            FilterType fType = FilterType.Genre;
            setFilterSelection(fType, null);
            if (!isGroupingListShown() || groupingFragment.getFilterType() != fType)
                setGroupingMode(true, fType);
            tabLayout.selectTabByTag(21997);
        } else if (id == R.id.nav_favorilerim) {
            tabLayout.selectTabByTag(21996);
        } else if (id == R.id.nav_yerel) {
            FilterType fType = FilterType.Province;
            setFilterSelection(fType, null);
            if (!isGroupingListShown() || groupingFragment.getFilterType() != fType)
                setGroupingMode(true, fType);
            tabLayout.selectTabByTag(21998);
        } else {
            //not a section item
            isSectionItem = false;
        }
        if (isSectionItem && nowPlayingFragment.isSheetExpanded())
            nowPlayingFragment.setSheetExpanded(false);


        return drawerHelper.onDrawerItemSelected(item, this);
    }

    /**
     * Starts the rate library's monitoring only while the latest build is unrated, with thresholds
     * of 3 install days, 10 launches and a 2-day remind interval. The dialog itself is requested
     * in onEvent when playback starts. thisBuildRated is used only in the log.
     */
    public void showRateNagIfNeeded() {
        boolean thisBuildRated = LocalDataManager.isLatestBuildRated(this);

        AppUtils.logVerbose("RateNag: Last rated build is: " + LocalDataManager.getLastRatedBuild(this) + " Any:" + LocalDataManager.hasRatedBuild(this) + " This:" + thisBuildRated);
        if (SessionManager.isLatestBuildUnrated(getApplicationContext())) {
            AppUtils.logVerbose("RateNag: Setting up rate nagger...");

            //Ask users to rate the app here periodically
            hotchemi.android.rate.AppRate.with(this)
                    .setInstallDays(3)
                    .setLaunchTimes(10)
                    .setRemindInterval(2)
                    .setShowLaterButton(true)
                    .setDebug(false)
                    .setOnClickButtonListener(this)
                    .monitor();
        } else {
            AppUtils.logVerbose("RateNag: User has already rated this build. Will not set up nagger.");
        }
    }

    /**
     * True when the grouping fragment has a view that is attached to a parent, meaning it is the
     * fragment in the container.
     */
    public boolean isGroupingListShown() {
        return groupingFragment.getView() != null && groupingFragment.getView().getParent() != null;
    }

    /**
     * Sends an analytics event with the alert's title, then opens alertUrl, when present, with a
     * VIEW intent. The dialog closes after the button on its own.
     */
    private void onLaunchAlertButton(String origAlertTitle, final Uri alertUrl, final DialogInterface dialog, final int which) {
        AppUtils.sendAnalyticsEvent(getApplicationContext(),
                "Launch_Alert_Button_Pressed", new String[] {"Title" },
                new String[] {origAlertTitle});

        //if we have a url, open it
        if (alertUrl != null) {
            AppUtils.logDebug("");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(alertUrl);
            startActivity(i);
        }
    }

    private static void onLaunchAlertNo(DialogInterface dialog,int which) {
        AppUtils.logError("NO PRESSED");
    }

    /**
     * Runs for both the No button and a cancel. It stops playback and clears the dialog reference.
     */
    private void onHighBitrateCancel() {
        AppUtils.logDebug("[HighBitrateWarning] User pressed cancel/dismissed the high bitrate warning alert, stopping playing.");
        PlayerController.stopPlaying();
        highBitrateDialog = null;
    }

    /**
     * Clearing the reference makes a later dismissHighBitrateDialog a no-op for this dialog.
     */
    private void onHighBitrateConsent(DialogInterface dialog, int which) {
        AppUtils.logDebug("[HighBitrateWarning] User consented, doing nothing.");
        highBitrateDialog = null;
        PlayerController.markInterstitialShown();
    }

    /**
     * Lets one Runnable serve as both a button listener and a cancel listener. dialog and which
     * are ignored.
     */
    private static void runOnDialogButton(final Runnable runnable, final DialogInterface dialog, final int which) {
        runnable.run();
    }

    private static void runOnDialogDismiss(final Runnable runnable, final DialogInterface dialog) {
        runnable.run();
    }

    /**
     * End action of animateProgressBar's fade. Only hiding needs work: the bar is set GONE and its
     * alpha returns to 1.
     */
    private void setProgressVisible(boolean visible, int visValue) {
        if (!visible) {
            progressBar.setAlpha(1);
            progressBar.setVisibility(visValue);
        }
    }

    /**
     * Rebuilds an existing banner after a configuration change, reusing the layout params returned
     * by removeBannerAd.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        AppUtils.logDebug("Config changed: " + newConfig);

        //adjust banner height in CASE it's gonna be adaptive in the first place
        if (bannerAd != null) {
            ViewGroup.LayoutParams lp = removeBannerAd();
            loadBannerAd(lp);
        }
    }

}
