/*
 * Lists sleep-timer lengths from a fixed array of second counts plus a custom entry marked -1,
 * shown through an inner adapter that turns seconds into day, hour and minute text. Tapping a
 * fixed row starts the timer with the row's own label. Tapping the custom row opens a duration
 * dialog whose millisecond result is converted to seconds, bounds-checked and labelled with the
 * same formatter. setOffTimer then starts the timer through SessionManager, shows a confirmation
 * toast, sends an analytics event and finishes.
 */
package com.lorlalor.radyokulesi.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.manager.SessionManager;

import base.BaseToolbarActivity;

import mobi.upod.timedurationpicker.TimeDurationPicker;

import n6.TimeDurationDialogFragment;

import net.bluespiresoftware.aRadioCat.R;

public class OffTimerSelectorActivity extends BaseToolbarActivity
        implements AdapterView.OnItemClickListener, TimeDurationDialogFragment.TimeDurationListener {
    ListView listView;
    // values stored in seconds, -1 is for custom duration
    static final Integer[] durationOptions = new Integer[]{-1, 900, 1800, 2700, 3600, 5400, 7200,
            10800, 21600, 43200};
    /**
     * Kept as a field so onDurationSet can reuse its formatDuration for custom lengths.
     */
    DurationAdapter durationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_off_timer_selector);
        setTitle(R.string.title_activity_off_timer_selector);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);

        listView = findViewById(R.id.offtimerselector_listview);
        // Adapter positions match durationOptions indices, which onItemClick reads directly.
        durationAdapter = new DurationAdapter(this, R.layout.list_item_offtimer, durationOptions);
        listView.setAdapter(durationAdapter);
        listView.setOnItemClickListener(this);
        // setup action bar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private class DurationAdapter extends ArrayAdapter<Integer> {
        final LayoutInflater inflater;

        DurationAdapter(Context context, int resource, Integer[] objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Integer getItem(int position) {
            return super.getItem(position);
        }

        /**
         * Splits seconds into days, hours and minutes, drops leftover seconds and picks singular
         * or plural words by count; e.g. 3660 gives "1 hour 1 minute", and 2700 gives " 45
         * minutes" before trim removes the leading space.
         */
        String formatDuration(long duration) {
            // 5400 is shown as 90 minutes rather than as 1 hour 30 minutes.
            if (duration == 5400) return "90 " + getString(R.string.timer_dakikas);
            long days = duration / 86400;
            duration = duration % 86400;
            long hour = duration / 3600;
            long min = duration % 3600 / 60;
            String daysStr = "";
            // Only the days part has no leading space, and trim strips the space that hours or
            // minutes add when days is empty.
            daysStr += days > 0 ? days + " " + getString(days > 1 ? R.string.timer_gun : R.string.timer_guns) : "";
            String hoursStr = hour > 0 ? " " + hour + " " + getString(hour > 1 ? R.string.timer_saats : R.string.timer_saat) : "";
            String minsStr = min > 0 ? " " + min + " " + getString(min > 1 ? R.string.timer_dakikas : R.string.timer_dakika) : "";
            return (daysStr + hoursStr + minsStr).trim();
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused; only a missing one is inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_offtimer, parent, false);
            }
            final TextView textView = convertView.findViewById(R.id.timeinterval_textview);
            final Integer duration = getItem(position);
            if (duration != null) {
                // The -1 sentinel row shows the custom-duration label instead of a formatted time.
                if (duration == -1) {
                    textView.setText(R.string.ozel_sure_belirle);
                } else {
                    textView.setText(formatDuration(duration));
                }
            }
            // Alternates row colors by even and odd position, matching the station list colors.
            int bgColor = getResources().getColor(position % 2 == 0 ?
                    R.color.colorListViewStationBackgroundEven :
                    R.color.colorListViewStationBackgroundOdd);
            convertView.setBackgroundColor(bgColor);
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the array directly, since row positions equal array indices.
        final int duration = durationOptions[position];
        if (duration == -1) {
            TimeDurationDialogFragment newFragment = new TimeDurationDialogFragment();
            newFragment.setDurationListener(this);
            newFragment.show(getFragmentManager(), "dialog");
        } else {// fixed time selected, set it
            final TextView textView = view.findViewById(R.id.timeinterval_textview);
            // The row's visible label becomes the toast text and the analytics value.
            setOffTimer(duration, textView.getText().toString());
        }
    }

    @Override
    public void onDurationSet(TimeDurationPicker view, long duration) {
        // duration is in milliseconds, convert it to seconds
        int durationInSec = (int) (duration / 1000);
        // Keeps lengths of at least one second and under a day: 5,400,000 ms becomes 5400 s and
        // passes, 86,400,000 ms is rejected, and anything under 1000 ms truncates to 0 and is
        // rejected; after rejection the screen stays open for another choice.
        if (durationInSec <= 0 || durationInSec >= 86400) {
            Toast.makeText(this, R.string.gecerli_bir_sure_secin, Toast.LENGTH_SHORT).show();
            return;
        }
        setOffTimer(durationInSec,
                durationAdapter.formatDuration(durationInSec));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the timer, confirms with the formatted length and closes the screen, so the toast and
     * finish happen for both fixed and custom choices.
     */
    public void setOffTimer(int durationInSec, String durationStr) {
        SessionManager.startOffTimer(this, durationInSec);
        Toast.makeText(this, String.format(getString(R.string.uyku_modu_ayarlandi),
                durationStr), Toast.LENGTH_SHORT).show();
        AppUtils.sendAnalyticsEvent(getApplicationContext(),
                "Off_Timer_Set",
                new String[]{"Duration"},
                new String[]{durationStr});
        finish();
    }
}
