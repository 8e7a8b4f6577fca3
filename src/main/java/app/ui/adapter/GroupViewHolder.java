/*
 * Caches a grouping row's title and station-count views, stored as the row's tag.
 */
package app.ui.adapter;

import android.widget.TextView;

class GroupViewHolder {
    TextView titleView;
    TextView stationCountView;
}
