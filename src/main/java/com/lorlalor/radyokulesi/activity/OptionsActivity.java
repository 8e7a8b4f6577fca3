/*
 * Hosts the app settings screen and declares its preference fragment. The fragment loads
 * pref_general, keeps the opening-page summary in step with its stored value through a shared
 * static change listener, and routes the contact and link entries through one click handler that
 * opens a feedback mail or a browser page and logs analytics. It also shows build and device
 * details as the version summary and applies night-mode changes by recreating the activity. The
 * activity supplies the toolbar, the up button and the feedback mail builder that the fragment
 * calls back into.
 */
package com.lorlalor.radyokulesi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import net.bluespiresoftware.aRadioCat.R;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.SessionManager;

import base.BaseToolbarActivity;

import app.radio.ui.SocialNetworksDialog;

public class OptionsActivity extends BaseToolbarActivity {
    /**
     * Leaves blank lines for the user's own text, then a "--" separator and a labelled device-info
     * block, before handing the subject and body to the support mail helper.
     */
    protected void sendFeedbackMail(Activity activity) {
        String brandName = getString(R.string.app_name);
        String title = brandName + " " + getString(R.string.feedback_mail_title);
        String text = "\n\n\n\n--\n" +
                activity.getString(R.string.feedback_mail_sender_info) +
                ":\n" + AppUtils.getDeviceInfo(activity);
        AppUtils.sendSupportEmail(activity, title, text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_options);
        setTitle(getString(R.string.title_activity_settings));
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);

        // The up arrow is handled by onOptionsItemSelected below, which finishes this screen.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity and returns to whatever screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A preference fragment
     */
    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat {
        /**
         * Binds the preference's summary to its value.
         */
        private static void bindPreferenceSummary(Preference preference) {
            // Attaching the listener covers later changes; calling it once by hand with the stored
            // string, or "" when none is stored, fills in the summary as soon as the screen opens.
            preference.setOnPreferenceChangeListener(preferenceChangeListener);
            preferenceChangeListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {

        }

        /**
         * Dispatches by comparing the clicked key with string-resource keys and returns true in
         * every branch, marking the click as handled.
         */
        private boolean onContactPreferenceClicked(Preference preference) {
            AppUtils.logDebug("Iletisim link clicked " + preference);
            final String key = preference.getKey();
            final FragmentActivity activity = getActivity();
            // When the fragment is detached there is no activity to start intents from, so the
            // click is simply consumed.
            if (activity == null) {
                return true;
            }
            // The mail is sent only when the host is OptionsActivity, but the analytics event is
            // logged in every case.
            if (key.equals(getString(R.string.setting_button_bizeyazin))) {
                if (activity instanceof OptionsActivity) {
                    ((OptionsActivity) activity).sendFeedbackMail(activity);
                }
                SessionManager.logAnalyticsEvent("Contact", "Write Us", null);
            } else if (key.equals(getString(R.string.setting_button_instagram))) {
                Intent intent;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        activity.getString(R.string.url_instagram)));
                startActivity(intent);
                SocialNetworksDialog.logFollowLinkPressed(activity, "Instagram", "Options Item");
            } else if (key.equals(getString(R.string.setting_button_facebook))) {
                Intent intent;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        activity.getString(R.string.url_facebook)));
                startActivity(intent);
                SocialNetworksDialog.logFollowLinkPressed(activity, "Facebook", "Options Item");
            } else if (key.equals(getString(R.string.setting_button_twitter))) {
                Intent intent;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        activity.getString(R.string.url_twitter)));
                startActivity(intent);
                SocialNetworksDialog.logFollowLinkPressed(activity, "Twitter", "Options Item");
            } else if (key.equals(getString(R.string.setting_button_bilgi))) {
                Intent intent;
                // The info URL is a format string filled with the site domain, the app language
                // code and the brand name.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        activity.getString(R.string.url_bilgi,
                                getString(R.string.app_website_domain),
                                AppUtils.getAppLocale().getLanguage(),
                                AppUtils.getBrandName(true))));
                startActivity(intent);
                SessionManager.logAnalyticsEvent("Contact", "Bilgi", null);
            } else if (key.equals(getString(R.string.setting_button_privacy_policy))) {
                Intent intent;
                // Built the same way as the info link, from the privacy-policy URL format.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        activity.getString(R.string.url_privacy_policy,
                                getString(R.string.app_website_domain),
                                AppUtils.getAppLocale().getLanguage(),
                                AppUtils.getBrandName(true))));
                startActivity(intent);
                SessionManager.logAnalyticsEvent("Contact", "Privacy policy", null);
            } else {
                // Keys with no branch are only logged, and the click still counts as handled.
                AppUtils.logError("Unknown options key " + key);
            }
            return true;
        }

        /**
         * Applies the new value through LocalDataManager and recreates the activity; returning
         * false stops the preference from storing the value itself, and onCreate reads the state
         * back through isNightModeSet.
         */
        private boolean onNightModeChanged(Preference preference, Object newValue) {
            final boolean isEnabled = (boolean) newValue;
            LocalDataManager.applyNightMode(getActivity(), isEnabled, false);
            // recreate the activity to apply the change
            if (getActivity() != null) getActivity().recreate();
            return false; // the switch state isn't changed here
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must be loaded before the findPreference calls below, which look up entries
            // from it.
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            // Bind the summary of the opening page preference to its value.
            bindPreferenceSummary(findPreference(getString(R.string.setting_opening_page)));

            // add onClickListener to preference
            final Preference.OnPreferenceClickListener preferenceClickListener =
                    preference -> onContactPreferenceClicked(preference);
            // Six entries share one listener, which tells them apart by key.
            findPreference(getString(R.string.setting_button_bizeyazin)).setOnPreferenceClickListener(preferenceClickListener);
            findPreference(getString(R.string.setting_button_instagram)).setOnPreferenceClickListener(preferenceClickListener);
            findPreference(getString(R.string.setting_button_facebook)).setOnPreferenceClickListener(preferenceClickListener);
            findPreference(getString(R.string.setting_button_twitter)).setOnPreferenceClickListener(preferenceClickListener);
            findPreference(getString(R.string.setting_button_bilgi)).setOnPreferenceClickListener(preferenceClickListener);
            findPreference(getString(R.string.setting_button_privacy_policy))
                    .setOnPreferenceClickListener(preferenceClickListener);

            Context context = getContext();
            final String versionName = AppUtils.getVersionName();
            final int versionCode = AppUtils.getVersionCode(context);
            String dpiStr = AppUtils.getScreenDensityDpi(context) + "(" + AppUtils.getScreenDensity(context) + ")";
            String cpuAbi = AppUtils.getCpuAbi();
            // Combines version name and code, screen density, CPU ABI and a distribution label
            // into one two-line summary.
            findPreference(getString(R.string.setting_version_info)).setSummary(versionName + " (" + versionCode + ") dpi: " + dpiStr + " " + cpuAbi
                    + "\ndist: " + AppUtils.getBrandName(false) + "-playstore");

            //night mode setting
            final TwoStatePreference nightModePreference =
                    findPreference(getString(R.string.setting_night_mode_preference));
            // The switch is set from the stored night-mode state, which also makes it correct
            // after the recreate triggered by onNightModeChanged.
            nightModePreference.setChecked(LocalDataManager.isNightModeSet(getActivity()));
            nightModePreference.setOnPreferenceChangeListener((preference, newValue) -> onNightModeChanged(preference, newValue));

            // Logs one analytics event each time the settings fragment is created.
            AppUtils.sendAnalyticsEvent(getContext(), "Options_Page", null, null);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Up inside the fragment starts a new OptionsActivity rather than finishing the
            // current one.
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), OptionsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }


    // A preference value change listener that updates the preference's summary
    // to reflect its new value.
    private static final Preference.OnPreferenceChangeListener preferenceChangeListener = (Preference preference, Object value) -> {
        // Shared by all bound preferences: a list preference shows the entry label matching the
        // value, with null when no entry matches, and any other preference shows the value's plain
        // text.
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue returns -1 for a value missing from the entry values, which leads
            // to the null summary below.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);

        } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }
        // Returning true lets the new value be stored.
        return true;
    };
}
