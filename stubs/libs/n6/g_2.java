// Stand-in for an unidentified library's interaction lock: builds the lock for an activity.
package n6;

import android.app.Activity;

import b7.b_2;

public class g_2 {

    private final Activity activity;

    public g_2(Activity activity) {
        this.activity = activity;
    }

    public b_2 u() {
        return new b_2(activity);
    }
}
