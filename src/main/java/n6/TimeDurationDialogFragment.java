/*
 * Wraps the time-duration picker dialog in a DialogFragment and forwards the duration the user
 * sets to a listener assigned from outside.
 */
package n6;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import mobi.upod.timedurationpicker.TimeDurationPicker;
import mobi.upod.timedurationpicker.TimeDurationPickerDialog;

/**
 * Shows a TimeDurationPickerDialog and passes the picked duration (ms) to the listener.
 */
public class TimeDurationDialogFragment extends DialogFragment implements TimeDurationPickerDialog.OnDurationSetListener {
    /**
     * Not saved with the fragment's state, so a recreated fragment has no listener until
     * setDurationListener is called again.
     */
    private TimeDurationListener durationListener;

    public void setDurationListener(TimeDurationListener listener) {
        durationListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The picker opens at a duration of 0.
        return new TimeDurationPickerDialog(getActivity(), this, 0);
    }

    @Override
    public void onDurationSet(TimeDurationPicker view, long duration) {
        // A duration set while no listener is assigned is dropped.
        if (durationListener != null) {
            durationListener.onDurationSet(view, duration);
        }
    }

    public interface TimeDurationListener {
        void onDurationSet(TimeDurationPicker view, long duration);
    }
}
