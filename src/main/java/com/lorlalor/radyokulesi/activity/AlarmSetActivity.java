/*
 * Runs the screen that sets a radio alarm: the user picks a clock time in a 24-hour picker dialog
 * and a station from the inherited station list, and the floating button turns both into an alarm
 * that SessionManager schedules. Each onResume with no time chosen first checks exact-alarm
 * permission on Android 12 and later, sending the user once to the system settings for it, and
 * otherwise opens the picker. Dismissing the picker without a time closes the screen. The chosen
 * hour and minute, with -1 meaning unset, survive recreation through the saved-state bundle and
 * drive the label, the picker's starting value and the computed alarm time. The floating button
 * stays hidden until a station is selected.
 */
package com.lorlalor.radyokulesi.activity;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.model.Station;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import app.ui.adapter.StationView;
import app.radio.ui.StationListFragment;
import app.radio.ui.StationListPresenter;

import net.bluespiresoftware.aRadioCat.R;

public class AlarmSetActivity extends StationListActivity
        implements StationView.OnStationChangeListener {
    /**
     * Built lazily by showTimePicker and reused between showings; onStop dismisses it and clears
     * this field, so the next resume builds a fresh dialog.
     */
    private TimePickerDialog timePickerDialog;
    /**
     * -1 means no time has been picked; isTimeSelected needs both fields to differ from -1.
     */
    private int selectedHour = -1;
    private int selectedMinute = -1;
    private TextView timeTextView;
    /**
     * Becomes true once the settings screen has been opened, so a later resume that still lacks
     * the permission finishes the screen instead of asking again.
     */
    private boolean permissionRequested = false;

    private void onChangeTimeClicked(View view) {
        showTimePickerAction();
    }

    private void showMessageAndFinish(String message) {
        // The toast uses the application context because the activity finishes right after showing
        // it.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Matches the dialog click-listener signature so a Runnable can serve as the OK action; the
     * dialog and button index are ignored.
     */
    private static void runOnDialogOk(Runnable r, DialogInterface dialog, int which) {
        r.run();
    }

    /**
     * Picker callback: stores the chosen time, then refreshes the label, which needs both fields
     * set first.
     */
    private void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        selectedHour = hourOfDay;
        selectedMinute = minute;
        updateTimeText();
        AppUtils.logDebug("Alarm time set to " + formatSelectedTime());
    }

    private static void onTimePickerCancelled(DialogInterface dialog) {

    }

    /**
     * The picker's set callback runs before its dismissal, so a confirmed pick keeps the screen
     * open; cancelling or backing out with no earlier time finishes the activity.
     */
    private void onTimePickerDismissed(AppCompatActivity activity, DialogInterface dialog) {
        // if activity still doesn't have a time info, close it.
        if (!isTimeSelected()) {
            activity.finish();
            AppUtils.logDebug("Time picker dialog dismissed without a time selected. Finishing activity.");
        }
    }

    private void showTimePicker() {
        // set selected time as initial selection of the picker
        int hour, minute;
        // Seeds the picker with the earlier choice (e.g. 07:30) or, on first use, with the current
        // clock time.
        if (isTimeSelected()) {
            hour = selectedHour;
            minute = selectedMinute;
        } else {
            final Calendar c = Calendar.getInstance();
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }
        // The hour and minute above only seed a newly built dialog; an existing one is shown with
        // the values it already holds.
        if (timePickerDialog == null) {
            final AlarmSetActivity activity = this;
            // The final true asks for the 24-hour layout, matching the HH:mm text from
            // formatSelectedTime.
            timePickerDialog = new TimePickerDialog(this,
                    (view, hourOfDay, pickedMinute) -> activity.onTimeSet(view, hourOfDay, pickedMinute),
                    hour,
                    minute,
                    true);
            timePickerDialog.setOnCancelListener(dialog -> onTimePickerCancelled(dialog));
            // Captures the activity so the dismiss handler can finish it when no time was chosen.
            timePickerDialog.setOnDismissListener(dialog -> activity.onTimePickerDismissed(activity, dialog));
            timePickerDialog.setTitle(getString(R.string.alarm_zamanini_secin));
        }
        timePickerDialog.show();
    }

    /**
     * Opens the system page where the user can allow exact alarms for this package; the outcome is
     * only checked on the next onResume.
     */
    private void requestExactAlarmPermission() {
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + getPackageName()));
        ContextCompat.startActivity(this, intent, null);
    }

    @Override
    protected void onFabClick(View v) {
        // The selection lives in the presenter fragment; without one a snackbar asks for a station
        // and no alarm is made.
        Station selectedStation = ((StationListPresenter) listFragment).getSelectedStation();
        if (selectedStation == null) {
            Snackbar.make(v, R.string.alarmi_kurmak_icin_bir_radyo_secin, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return;
        }
        createAlarm(selectedStation);
    }

    // Overrides
    @Override
    protected StationListFragment createListFragment() {
        return new StationListPresenter();
    }

    @Override
    public void selectStation(Station station) {
        // Handles a pick from search: marks the station as selected in the list and scrolls the
        // list to it.
        AppUtils.logDebug("Clicked search result: " + station.getName());
        ((StationListPresenter) listFragment).setSelectedStation(station);
        // scroll to the station
        listFragment.scrollToStation(station);
    }

    // Instance methods

    protected void showTimePickerAction() {
        showTimePicker();
    }

    /**
     * Expects a time to be selected: formatSelectedTime throws otherwise on the success path.
     */
    protected void createAlarm(Station station) {
        AppUtils.logDebug("Began creating alarm...");
        // Calculate alarm time and set.
        final Calendar calendar = new GregorianCalendar();
        long now = calendar.getTimeInMillis();

        // Keeps today's date and replaces the clock time; milliseconds stay from the current
        // moment. Example: now 22:10:30, picked 06:00, gives today 06:00:00, which is not after
        // now.
        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
        calendar.set(Calendar.MINUTE, selectedMinute);
        calendar.set(Calendar.SECOND, 0);

        // A picked time equal to the current minute counts as past too: at 22:10:30 a pick of
        // 22:10 gives 22:10:00, earlier than now.
        long alarmTimeMillis = calendar.getTimeInMillis();
        // alarm is established for tomorrow if the time picked belongs to today past
        if (alarmTimeMillis <= now) {
            AppUtils.logWarn("Picked time is past for today. Setting it for tomorrow.");
            // Calendar.add rolls over month and year ends, so a pick on 31 December lands on 1
            // January.
            calendar.add(Calendar.DAY_OF_MONTH, 1); // same clock time, next calendar day
            alarmTimeMillis = calendar.getTimeInMillis();
        }
        AppUtils.logDebug("Alarm time will be set as: " + calendar.getTime());
        final LocalDataManager.Alarm alarm =
                new LocalDataManager.Alarm(station, alarmTimeMillis);
        String message;
        // scheduleAlarm's boolean picks the message; analytics are sent only on success, with the
        // HH:mm text and station name.
        if (SessionManager.scheduleAlarm(getApplicationContext(), alarm)) {
            String stationName = station.getName();
            message = String.format(Locale.getDefault(),
                    getString(R.string.alarm_set_success_text),
                    formatSelectedTime(),
                    stationName);
            AppUtils.sendAnalyticsEvent(getApplicationContext(), "Alarm_Set",
                    new String[]{"Time", "Station"},
                    new String[]{formatSelectedTime(), stationName});
        } else {
            message = getString(R.string.alarm_error_text);
        }
        final String finalText = message;
        // Showing the message and finishing is deferred so it can wait for the power-save
        // warning's OK button.
        final Runnable finishAction = () -> showMessageAndFinish(finalText);
        // Alert the user if the device is in power save mode
        if (SessionManager.isPowerSaveMode(getApplicationContext())) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.cihaziniz_guc_tasarrufu_modunda)
                    .setMessage(R.string.alarminiz_calmayabilir)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> runOnDialogOk(finishAction, dialog, which))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            SessionManager.logAnalyticsEvent("On Timer Power Save Mode Alert",
                    null, null);
        } else {
            finishAction.run();
        }
    }

    protected boolean isTimeSelected() {
        return selectedHour != -1 && selectedMinute != -1;
    }

    /**
     * Locale.US keeps ASCII digits; e.g. hour 7, minute 5 gives "07:05".
     */
    protected String formatSelectedTime() {
        if (!isTimeSelected()) {
            throw new AssertionError();
        }
        return String.format(Locale.US, "%02d:%02d", selectedHour, selectedMinute);
    }

    /**
     * Must run only after a time is set, because formatSelectedTime throws when it is not.
     */
    protected void updateTimeText() {
        final String timeText = String.format("%s: %s",
                getString(R.string.alarm_zamani), formatSelectedTime());
        timeTextView.setText(timeText);
    }

    // --------------------------- StationView.OnStationChangeListener ------------------------
    @Override
    public void onStationChanged(Station station) {
        // Reveals the floating button on the first non-null station; nothing here hides it again.
        if (station != null && fab.getVisibility() != View.VISIBLE) {
            fab.show();
        }
    }
    //--

    // ------------------------------------ Activity overrides --------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        nowPlayingEnabled = false;
        super.onCreate(savedInstanceState);

        // The row holding the time label and change button is added above the list before the
        // findViewById calls, which can only find views already in the activity's hierarchy.
        final View aboveView = getLayoutInflater()
                .inflate(R.layout.alarm_set_above_list, null);
        addViewAboveListFragment(aboveView);
        timeTextView = findViewById(R.id.alarm_time_textview);
        final Button changeTimeButton = findViewById(R.id.change_alarm_time_button);
        changeTimeButton.setOnClickListener(v -> onChangeTimeClicked(v));

        StationListPresenter presenter = (StationListPresenter) listFragment;
        final StationView adapter = presenter.getStationAdapter(this);
        // Registers this activity so a station pick can reveal the floating button.
        adapter.setOnStationChangeListener(this);
        if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            // below API 21, bring the button to the front explicitly
            fab.bringToFront();
        }
        // After recreation the retained fragment may already hold a station, so the button starts
        // visible in that case.
        fab.setVisibility(presenter.getSelectedStation() != null ? View.VISIBLE : View.INVISIBLE);
        // Retaining the list fragment keeps its selected station across configuration changes.
        listFragment.setRetainInstance(true);

        SessionManager.logAnalyticsEvent("On Timer", null, null);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore state members from saved instance
        AppUtils.logDebug(this + " onRestoreInstanceState");
        // Absent keys give -1, so a bundle saved with no time restores the unset state.
        selectedHour = savedInstanceState.getInt("mSelectedHour", -1);
        selectedMinute = savedInstanceState.getInt("mSelectedMinute", -1);
        AppUtils.logDebug("Restored time:" + selectedHour + ":" + selectedMinute);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Show time picker dialog if no time is selected yet.
        if (!isTimeSelected()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!SessionManager.canScheduleExactAlarms(this)) {
                    // We need to ask the user to enable this feature.
                    if (!permissionRequested) {
                        permissionRequested = true;
                        Toast.makeText(this, R.string.alarm_needs_permission, Toast.LENGTH_LONG).show();
                        requestExactAlarmPermission();
                    } else {
                        Toast.makeText(this, R.string.alarm_couldnt_get_permission, Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    // Permission is granted.
                    if (permissionRequested) {
                        Toast.makeText(this, R.string.alarm_permission_granted, Toast.LENGTH_LONG).show();
                    }
                    showTimePicker();
                }
            } else {
                showTimePicker();
            }

        } else {
            // A time already exists (e.g. restored after rotation), so only the label is refreshed
            // and no picker opens.
            updateTimeText();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppUtils.logDebug(this + " onSaveInstanceState");
        // Writes the keys only when a time field is set; otherwise they stay absent and restoring
        // yields -1.
        if (selectedHour != -1 || selectedMinute != -1) {
            outState.putInt("mSelectedHour", selectedHour);
            outState.putInt("mSelectedMinute", selectedMinute);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // close the shown time picker dialog
        if (timePickerDialog != null) {
            // Removing the dismiss listener first keeps this forced dismissal from finishing the
            // activity when no time was chosen yet.
            timePickerDialog.setOnDismissListener(null); // set null first to prevent callback
            timePickerDialog.dismiss();
            timePickerDialog = null;
        }
    }
    //--
}
