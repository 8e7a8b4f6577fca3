/*
 * Adapter variant that keeps one current Station and marks the selected row with a play icon,
 * reusing StationListAdapter's row handling. A single ImageView moves between rows: whenever a
 * row's background is set as selected, the icon leaves its previous parent and joins that row.
 * setStation stores the station, requests a refresh of the rows, then tells the listener.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.model.Station;

import net.bluespiresoftware.aRadioCat.R;

public class StationView extends StationListAdapter {

    private ImageView iconView;
    private Station station;
    private OnStationChangeListener listener;

    public StationView(Context context) {
        super(context);

        iconView = new ImageView(context);

        favoriteButtonHidden = true;
        iconView = new ImageView(context);
        iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.play_circle));

        // A 60 dp square pinned to the row's right edge and centered vertically by its top and
        // bottom constraints; the 10 dp padding shrinks the drawn image inside that square.
        final int imageDimension = AppUtils.dpToPxInt(context, 60);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                imageDimension, imageDimension);
        layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        iconView.setLayoutParams(layoutParams);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final int padding = AppUtils.dpToPxInt(context, 10);
        iconView.setPadding(padding, padding, padding, padding);

    }

    @Override
    public Station getCurrentStation() {
        return this.station;
    }

    @Override
    protected void setRowBackground(int position, View view, boolean selected) {
        super.setRowBackground(position, view, selected);

        // A view can have only one parent, so the icon is removed from its old row first; addView
        // would otherwise throw.
        ViewGroup iconViewParent = (ViewGroup) iconView.getParent();
        if (selected) {
            if (iconViewParent != null) {
                iconViewParent.removeView(iconView);
            }
            // The row must be a ConstraintLayout: the cast fails otherwise, and the icon's
            // constraints need that parent.
            ConstraintLayout rowLayout = (ConstraintLayout) view;
            rowLayout.addView(iconView);
        } else {
            // The icon is detached only if it sits in this row, so binding an unselected row
            // leaves the icon in the selected one.
            if (iconView.getParent() == view) {
                iconViewParent.removeView(iconView);
            }
        }
    }

    public void setOnStationChangeListener(OnStationChangeListener listener) {
        this.listener = listener;
    }

    public void setStation(Station station) {
        this.station = station;
        // Requests a redraw of the rows, then notifies the listener, if one is set, with the new
        // station.
        notifyDataSetChanged();
        if (listener != null) {
            listener.onStationChanged(station);
        }
    }

    public interface OnStationChangeListener {
        void onStationChanged(Station station);
    }

}
