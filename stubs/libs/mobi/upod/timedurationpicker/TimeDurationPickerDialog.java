// A stand-in for the mobi.upod time-duration-picker library's dialog, not the library: a TimeDurationPicker with OK/Cancel.
package mobi.upod.timedurationpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class TimeDurationPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private final TimeDurationPicker durationInputView;
    private final OnDurationSetListener durationSetListener;

    public TimeDurationPickerDialog(Context context, OnDurationSetListener listener, long duration) {
        super(context);
        durationSetListener = listener;
        durationInputView = new TimeDurationPicker(context);
        durationInputView.setDuration(duration);
        setView(durationInputView);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && durationSetListener != null) {
            durationSetListener.onDurationSet(durationInputView, durationInputView.getDuration());
        }
    }

    public TimeDurationPicker getDurationInput() {
        return durationInputView;
    }

    public interface OnDurationSetListener {
        void onDurationSet(TimeDurationPicker view, long duration);
    }
}
