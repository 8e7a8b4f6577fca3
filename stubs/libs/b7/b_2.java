// Stand-in for an unidentified library's interaction lock: while engaged, the activity's window takes no touches.
package b7;

import android.app.Activity;
import android.view.WindowManager;

public class b_2 {

    private final Activity activity;

    public b_2(Activity activity) {
        this.activity = activity;
    }

    public void p() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public void e() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
