// A stand-in for the mobi.upod time-duration-picker library, not the library: hours, minutes and seconds pickers.
package mobi.upod.timedurationpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Three NumberPicker wheels, with hours capped at 99, unlike the library, which takes the duration
 * as digits typed on its own keypad.
 */
public class TimeDurationPicker extends LinearLayout {

    private final NumberPicker hours;
    private final NumberPicker minutes;
    private final NumberPicker seconds;

    public TimeDurationPicker(Context context) {
        this(context, null);
    }

    public TimeDurationPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        hours = addPicker(context, 99);
        addSeparator(context);
        minutes = addPicker(context, 59);
        addSeparator(context);
        seconds = addPicker(context, 59);
    }

    private NumberPicker addPicker(Context context, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setFormatter(value -> String.format("%02d", value));
        addView(picker);
        return picker;
    }

    private void addSeparator(Context context) {
        TextView separator = new TextView(context);
        separator.setText(":");
        addView(separator);
    }

    /** The duration in milliseconds. */
    public long getDuration() {
        return ((hours.getValue() * 60L + minutes.getValue()) * 60L + seconds.getValue()) * 1000L;
    }

    public void setDuration(long millis) {
        long totalSeconds = Math.max(0, millis / 1000);
        hours.setValue((int) Math.min(totalSeconds / 3600, hours.getMaxValue()));
        minutes.setValue((int) (totalSeconds / 60 % 60));
        seconds.setValue((int) (totalSeconds % 60));
    }
}
