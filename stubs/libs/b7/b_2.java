// Stand-in for an unidentified library's interaction lock: while any lock is engaged, the activity's window takes no touches.
package b7;

import android.app.Activity;
import android.view.WindowManager;

import java.util.Map;
import java.util.WeakHashMap;

public class b_2 {

    /** Engaged locks per activity: the window takes touches again when the last one is released. */
    private static final Map<Activity, Integer> engaged = new WeakHashMap<>();

    private final Activity activity;

    public b_2(Activity activity) {
        this.activity = activity;
    }

    public void p() {
        engaged.merge(activity, 1, Integer::sum);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public void e() {
        if (engaged.merge(activity, -1, Integer::sum) <= 0) {
            engaged.remove(activity);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
}
