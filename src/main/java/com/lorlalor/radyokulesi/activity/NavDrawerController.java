/*
 * Drives an activity's navigation drawer. It wires the toolbar hamburger toggle and the header's
 * close-app and night-mode buttons, and it handles drawer menu selections. A selection that opens
 * another screen is stored in pendingAction and only runs from onDrawerClosed, after closeDrawer
 * has been requested. While the off timer is active, a Handler ticker rewrites the sleep-timer
 * item title once per second; closing the drawer stops it. The constructor registers the instance
 * with the default EventBus, so unregisterEventBus must be called when the owner goes away, and
 * EventMessage posts keep the alarm and sleep-timer titles current.
 */
package com.lorlalor.radyokulesi.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.manager.EventMessage;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.SessionManager;

import app.radio.ui.SocialNetworksDialog;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import net.bluespiresoftware.aRadioCat.R;

public class NavDrawerController {
    /**
     * Action deferred until the drawer finishes closing. It is set by onDrawerItemSelected and run
     * once, then cleared, in onDrawerClosed; a second selection before the close overwrites the
     * first.
     */
    private Runnable pendingAction;
    private ImageButton nightModeButton;

    private final ActionBarDrawerToggle drawerToggle;
    private final DrawerLayout drawerLayout;
    private final AppCompatActivity activity;
    private final Menu menu;

    /**
     * Both are non-null only while the one-second title ticker is running; startTickerUpdates
     * checks tickerHandler == null so it never schedules a second loop.
     */
    private Handler tickerHandler;
    private Runnable tickerRunnable;

    /**
     * Expects drawer to contain a view with id nav_view whose first header holds the close and
     * night-mode buttons; a failed header lookup is logged rather than thrown, and the rest of the
     * setup still runs.
     */
    NavDrawerController(AppCompatActivity activity, DrawerLayout drawer, Toolbar toolbar, Menu menu) {
        this.drawerLayout = drawer;
        this.menu = menu;

        // also used as the context when updating the menu from events.
        this.activity = activity;

        // initialize menu
        for (int i = 0; i < menu.size(); i++) {
            // Passing null keeps each item's current title but wraps it in a SpannableString, the
            // same form that later title updates use.
            setMenuTitle(menu.getItem(i), null);
        }


        /*
        setting stuff up.
         */
        {
            // set up the hamburger icon to open and close the drawer
            ActionBarDrawerToggle toggle = drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close);
            // A custom listener is used instead of the toggle itself, so each callback first
            // forwards to the toggle to keep the hamburger animation in step before doing its own
            // work.
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    toggle.onDrawerOpened(drawerView);
                    AppUtils.logDebug("Drawer menu opened");
                    // update menu visuals and start ticker updates
                    refreshMenuTitles(activity);
                    // The ticker is only needed when there is a countdown to show; otherwise the
                    // titles just refreshed stay valid while the drawer is open.
                    if (SessionManager.isOffTimerActive()) {
                        startTickerUpdates();
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    toggle.onDrawerClosed(drawerView);
                    AppUtils.logDebug("Drawer menu closed");
                    // stop the ticker if any
                    stopTickerUpdates();

                    // if drawer was closed while a clickable pending item
                    // awaits, activate it.
                    if (pendingAction != null) {
                        // Runs after the close animation so the next screen does not open under a
                        // still-visible drawer; clearing it afterwards makes a later plain close
                        // do nothing.
                        pendingAction.run();
                        pendingAction = null;
                    }
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    toggle.onDrawerStateChanged(newState);
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    toggle.onDrawerSlide(drawerView, slideOffset);
                }
            });

            // find the "close app" button within the drawer layout &
            // bind it to the close app function
            NavigationView navigationView = drawer.findViewById(R.id.nav_view);
            // bind nightmode button afterwards
            try {
                // Header index 0 means only the first header view is searched; a missing header or
                // button throws and lands in the catch below.
                ImageButton closeAppButton = navigationView.getHeaderView(0).findViewById(R.id.drawer_closebutton);
                closeAppButton.setOnClickListener((view) -> showExitDialog(activity, view));
            } catch (Exception ex) {
                // if binding fails, log a notice
                AppUtils.logError("Error while trying to bind to close app button in drawer layout: " + ex.getMessage());
            }
            // same with night mode
            try {
                nightModeButton = navigationView.getHeaderView(0).findViewById(R.id.drawer_nightmodebutton);
                nightModeButton.setOnClickListener((view) -> onNightModeClicked(activity, view));
                // Shows the icon that matches the stored night-mode preference when the controller
                // is built.
                updateNightModeIcon(activity, nightModeButton, LocalDataManager.isNightModeSet(activity));
            } catch (Exception ex) {
                // if binding fails, log a notice
                AppUtils.logError("Error while trying to bind to close app button in drawer layout: " + ex.getMessage());

            }


            AppUtils.logDebug("Back button drawable setting...");
            // set up drawer direction arrow accordingly
            android.content.res.Resources res = activity.getResources();
            // mutate() gives this drawable its own state, so the orange color filter does not tint
            // other users of the shared back-arrow resource.
            Drawable arrowDrawable = ResourcesCompat.getDrawable(res, R.drawable.abc_ic_ab_back_material, null).mutate();
            arrowDrawable.setColorFilter(res.getColor(R.color.colorRKOrange), PorterDuff.Mode.SRC_IN);

            this.drawerToggle.setHomeAsUpIndicator(arrowDrawable);
            DrawerArrowDrawable drawableHelper = drawerToggle.getDrawerArrowDrawable();

            // Each dimension is read as a raw float and passed through AppUtils.dpToPx before it
            // reaches the arrow drawable.
            drawableHelper.setBarLength(AppUtils.dpToPx(activity, ResourcesCompat.getFloat(res, R.dimen.drawer_hamburger_bar_length)));
            drawableHelper.setBarThickness(AppUtils.dpToPx(activity, ResourcesCompat.getFloat(res, R.dimen.drawer_hamburger_bar_thickness)));
            drawableHelper.setGapSize(AppUtils.dpToPx(activity, ResourcesCompat.getFloat(res, R.dimen.drawer_hamburger_gap_size)));
            // syncState aligns the indicator with the drawer's current open or closed state; it
            // comes after all drawable changes so they take effect.
            drawerToggle.syncState();
        }

        // Undone by unregisterEventBus, which calls unregister(this) on the same EventBus.getDefault() result.
        EventBus.getDefault().register(this);
    }

    private static void openCommentPage(Context context) {
        AppUtils.rateApp(context);
    }

    /**
     * The view argument is ignored; it is there only to match the toolbar click listener's lambda
     * shape.
     */
    private static void invokeRunnable(Runnable r, View v) {
        r.run();
    }

    /**
     * Called whenever an item of the night-mode menu is clicked.
     */
    private static boolean onNightModeMenuItemClick(Context context, MenuItem item) {
        // Returns true when the click was handled. The auto item, or any other id, is logged and
        // returns false without changing the mode.
        AppUtils.logDebug("Night mode menu item pressed " + item);
        boolean nightModeOn;
        // This which-is-nightmode-auto frazzle needs to be fixed if we are
        // ever going to be using 'auto'. So far non-existent.
        switch (item.getItemId()) {
            case R.id.menuitem_nightmode_on:
                nightModeOn = true;
                break;
            case R.id.menuitem_nightmode_off:
                nightModeOn = false;
                break;
            default:
                AppUtils.logError("Nightmode auto setting not yet implemented.");
                return false;
        }

        LocalDataManager.applyNightMode(context, nightModeOn, false);
        return true;
    }

    private void updateAlarmTitle(String alarmTime) {
        // With an alarm label "Alarm" and time text "07:30", the title becomes "Alarm - 07:30";
        // with no alarm, the off text is appended instead.
        String title = drawerLayout.getContext().getString(R.string.nav_menuitem_title_alarm) + " - " + alarmTime;
        setMenuTitle(menu.findItem(R.id.nav_alarm), title);
    }

    private void updateNightModeIcon(Context context, ImageButton nightModeButton, boolean nightModeEnabled) {
        Drawable icon = ContextCompat.getDrawable(context, (nightModeEnabled) ? R.drawable.ic_nightmode_on : R.drawable.ic_nightmode_off);
        nightModeButton.setImageDrawable(icon);
    }

    private void updateSleepTimerTitle(String remainingTime, Boolean isOffTimerActive) {
        // An active timer switches to the short label, followed by " - " and the formatted
        // remaining time; an inactive one uses the full label and the off text.
        String title = drawerLayout.getContext().getString((isOffTimerActive) ? R.string.nav_menuitem_title_uyku_modu_short : R.string.nav_menuitem_title_uyku_modu) + " - " + remainingTime;

        setMenuTitle(menu.findItem(R.id.nav_uyku_modu), title);
    }

    private void startTickerUpdates() {
        // The null check makes repeated calls from onDrawerOpened, refreshIfDrawerOpen and onEvent
        // harmless while a ticker already runs.
        if (tickerHandler == null) {
            AppUtils.logDebug("Setting up ticker update timer...");
            // new Handler() binds to the calling thread's Looper, so this method needs a thread
            // with a Looper, such as the UI thread.
            tickerHandler = new Handler();
            tickerRunnable = new Runnable() {
                @Override
                public void run() {
                    updateSleepTimerItem(activity);
                    // is sleepmode done? if not, updated 1 sec later.
                    if (SessionManager.getOffTimerEndTime() - System.currentTimeMillis() > 0) {
                        tickerHandler.postDelayed(this, 1000);
                        AppUtils.logError("drawer timer ticked");
                    }
                }
            };
            // The first tick is posted at once, so the title updates without waiting a second.
            tickerHandler.post(tickerRunnable);
        } else {
            AppUtils.logDebug("Uyku modu ticker timer already in place. Skipping setup. " + tickerHandler);
        }
    }

    private void showNightModeMenu(Context context, ImageButton nightModeButton) {
        PopupMenu pm = new PopupMenu(context, nightModeButton);
        pm.getMenuInflater().inflate(R.menu.drawer_nightmode_menu, pm.getMenu());

        // Only the option that would change the current mode is shown: with night mode on, only
        // "off" is visible, and with it off, only "on".
        boolean nightModeOn = LocalDataManager.isNightModeEnabled(context.getApplicationContext());

        // hide currently selected option.
        pm.getMenu().findItem(R.id.menuitem_nightmode_on).setVisible(!nightModeOn);
        pm.getMenu().findItem(R.id.menuitem_nightmode_off).setVisible(nightModeOn);

        // night mode "auto" is not yet implemented.
        pm.getMenu().findItem(R.id.menuitem_nightmode_auto).setVisible(false);

        pm.setOnMenuItemClickListener((item) -> onNightModeMenuItemClick(context, item));
        pm.setGravity(Gravity.RIGHT);
        pm.show();
    }


    /*
    Shows the social networks dialog unless it is already shown.
     */
    private void showFollowDialog() {
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            // The fragment tag acts as a guard: a second tap finds the dialog fragment still
            // attached and shows nothing.
            if (fm.findFragmentByTag("random_seek_fragment") == null) {
                SocialNetworksDialog.newInstance().show(fm, "random_seek_fragment");
            } else {
                AppUtils.logError("Not showing social networks dialog, because it is probably already on and this is an accidental double tap.");
            }
        }
    }

    private void updateAlarmItem(Context context) {
        LocalDataManager.Alarm alarm = LocalDataManager.getAlarm(context);
        // No stored alarm gives the off text; otherwise the alarm's time is formatted through
        // AppUtils.formatTime.
        updateAlarmTitle((alarm == null) ? context.getString(R.string.timer_kapali) : formatAlarmTime(alarm));
    }

    /**
     * Update timer items in drawer menu that display alarm or uyku modu state.
     */
    private void refreshMenuTitles(Context context) {
        updateSleepTimerItem(context);
        updateAlarmItem(context);
    }

    private void updateSleepTimerItem(Context context) {
        Boolean isTimerActive = SessionManager.isOffTimerActive();
        // The remaining time is computed at call time, so each ticker run shows a fresh countdown.
        String remainOffTime = (isTimerActive) ? formatRemainingTime() : context.getString(R.string.timer_kapali);
        updateSleepTimerTitle(remainOffTime, isTimerActive);
    }

    private String formatRemainingTime() {
        // Milliseconds left until the off-timer end. This is zero or negative once the end has
        // passed, and it goes to AppUtils.formatDuration as is.
        long remainingTime = SessionManager.getOffTimerEndTime() - System.currentTimeMillis();
        return AppUtils.formatDuration(remainingTime);
    }

    private String formatAlarmTime(LocalDataManager.Alarm alarm) {
        return AppUtils.formatTime(alarm.getTime());
    }

    private void setMenuTitle(MenuItem menuItem, String customTitle) {
        CharSequence title = (customTitle == null) ? menuItem.getTitle() : customTitle;
        menuItem.setTitle(new SpannableString(title));
    }

    private void stopTickerUpdates() {
        if (tickerHandler != null) {
            AppUtils.logDebug("Cancelling drawer ticker update timer.");
            // Removing the callbacks cancels the pending self-repost; clearing both fields lets
            // the next startTickerUpdates build a fresh loop.
            tickerHandler.removeCallbacks(tickerRunnable);
            tickerHandler = null;
            tickerRunnable = null;
        }
    }

    /**
     * The dialog and button index are unused; the positive button just hands off to
     * SessionManager.terminate.
     */
    private static void exitApp(AppCompatActivity context, DialogInterface dialogInterface, int i) {
        SessionManager.terminate(context);
    }

    private static void showExitDialog(AppCompatActivity context, View view) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.cikis)
                .setMessage(R.string.uygulama_kapatilacak)
                .setPositiveButton(context.getString(R.string.uygulamayi_kapat), (dialogInterface, i) -> exitApp(context, dialogInterface, i))
                .setNegativeButton(context.getString(R.string.hayir), null)
                .setIcon(R.drawable.ic_mode_standby_black)
                .show();
    }

    private void onNightModeClicked(AppCompatActivity context, View view) {
        // Anchors the popup to the stored header button rather than to the clicked view.
        showNightModeMenu(context, nightModeButton);
    }

    private void cancelAlarm(Context context, DialogInterface dialogInterface, int i) {
        SessionManager.cancelAlarm(context, true);
        Toast.makeText(context, R.string.alarm_iptal_edildi, Toast.LENGTH_SHORT).show();
        // Refreshes the alarm title right away, so it shows the off text while the drawer is still
        // open.
        updateAlarmItem(context);
    }

    private static void openAlarmSet(Context context) {
        context.startActivity(new Intent(context, AlarmSetActivity.class));
    }

    private static void openOptions(Context context) {
        context.startActivity(new Intent(context, OptionsActivity.class));
    }

    /*** API METHODS ***/

    void unregisterEventBus() {
        // Pairs with the constructor's register call; until this runs, the default EventBus holds
        // a reference to this controller and through it the activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns true for every id, so every item counts as handled. Items that leave the screen set
     * pendingAction and close the drawer so the action starts after the close. The sleep-timer
     * toggle, the alarm cancel dialog and the follow dialog keep the drawer open, and unknown ids
     * only close it.
     */
    boolean onDrawerItemSelected(MenuItem menuItem, Context context) {
        int id = menuItem.getItemId();
        boolean closeDrawerOnExit = false;
        AppUtils.logDebug("Drawer menu item pressed: " + menuItem);
        if (id == R.id.nav_uyku_modu) {
            // No title is changed here; onEvent updates the sleep-timer item when an
            // EVENT_OFFTIMER_STATE_CHANGED message arrives.
            SessionManager.toggleOffTimer(context);
        } else if (id == R.id.nav_alarm) {
            LocalDataManager.Alarm alarm = LocalDataManager.getAlarm(context);
            // An existing alarm leads to a cancel confirmation over the open drawer; with none,
            // the alarm setup screen opens once the drawer has closed.
            if (alarm != null) {
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.alarm))
                        .setMessage(context.getString(R.string.alarm_iptal_onay))
                        .setIcon(R.drawable.ic_alarm_black)
                        .setPositiveButton(context.getString(R.string.evet), (dialogInterface, i) -> cancelAlarm(context, dialogInterface, i))
                        .setNegativeButton(context.getString(R.string.hayir), null)
                        .show();
            } else {
                pendingAction = () -> openAlarmSet(context);
                closeDrawerOnExit = true;
            }
        } else if (id == R.id.nav_secenekler) {
            pendingAction = () -> openOptions(context);
            closeDrawerOnExit = true;
        } else if (id == R.id.nav_yorum_yaz) {
            pendingAction = () -> openCommentPage(context);
            closeDrawerOnExit = true;
        } else if (id == R.id.nav_takip_et) {
            showFollowDialog();

        } else {
            closeDrawerOnExit = true;
        }

        // closing the drawer runs the pending action, if any
        if (closeDrawerOnExit)
            drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    void cancelTickerUpdates() {
        stopTickerUpdates();
    }

    void refreshIfDrawerOpen() {
        // Checks the nav_view drawer specifically. When it is closed nothing happens, since
        // onDrawerOpened refreshes the titles on the next open anyway.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerLayout.findViewById((R.id.nav_view)))) {
            // drawer is open, update titles
            if (drawerLayout.getContext() != null) {
                refreshMenuTitles(drawerLayout.getContext());
            }
            if (SessionManager.isOffTimerActive()) {
                startTickerUpdates();
            }
        }
    }

    /**
     * Disables back button and makes it do something else if it's overriden
     *
     * @param override Whether to override back button.
     * @param r        onclick action to be set for back button.
     */
    void setBackButtonAction(boolean override, Runnable r) {
        // With the drawer indicator disabled, the toggle shows the home-as-up arrow set in the
        // constructor instead of the hamburger.
        drawerToggle.setDrawerIndicatorEnabled(!override);
        if (override && r != null) {

            // The click listener is only replaced when overriding with a non-null action; the view
            // passed to it is dropped by invokeRunnable.
            drawerToggle.setToolbarNavigationClickListener((v) -> invokeRunnable(r, v));
        }
    }

    /**
     * No thread mode is given, so EventBus calls this on the posting thread; the handlers touch
     * views, so the messages are expected on the main thread.
     */
    @Subscribe
    public void onEvent(EventMessage ev) {
        // Messages other than the two cases below are ignored.
        switch (ev.getMessage()) {
            case "EVENT_OFFTIMER_STATE_CHANGED":
                updateSleepTimerItem(activity);

                // The ticker follows the timer state even while the drawer is closed, so
                // activating the timer starts the per-second updates at once.
                if (SessionManager.isOffTimerActive())
                    startTickerUpdates();
                else
                    stopTickerUpdates();

                break;
            case "EVENT_ALARM_STATE_CHANGED":
                updateAlarmItem(activity);
                break;
        }
    }
}
