/*
 * Lists tags with their station counts, one row each, using the same row layout and
 * GroupViewHolder as the province list. The row count comes from the list passed to the
 * constructor, while getView reads each row's tag from DataManager, so both must match. Refresh
 * uses ArrayAdapter's notifyDataSetChanged, which also fulfils the Refreshable contract.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.ContextCompat;

import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.model.Tag;

import java.util.ArrayList;
import java.util.Locale;

import net.bluespiresoftware.aRadioCat.R;

public class TagListAdapter extends ArrayAdapter<Tag> implements Refreshable {

    private LayoutInflater inflater;

    public TagListAdapter(Context context, ArrayList<Tag> tagList) {
        // Resource id 0 is passed because getView inflates its own layout and never falls back to
        // ArrayAdapter's default row.
        super(context, 0, tagList);

        initInflater(context);
    }

    private void initInflater(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The tag is read from DataManager.getTags(), not from the list given to the
        // constructor. Both must keep the same order and length.
        Tag tag = DataManager.getTags().get(position);

        View rowView = convertView;
        final GroupViewHolder holder;
        // Only a fresh row is inflated and given a holder; recycled rows reuse the holder stored
        // in their tag.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_item_grouping, parent, false);
            holder = new GroupViewHolder();

            //--Find UI
            holder.titleView = rowView.findViewById(R.id.grouping_title);
            holder.stationCountView = rowView.findViewById(R.id.grouping_station_count);
            rowView.setTag(holder);
        } else {
            holder = (GroupViewHolder) rowView.getTag();
        }

        //--Set row color
        int rowBackgroundColor = position % 2 == 0 ? R.color.genreListItemBackgroundEven
                : R.color.genreListItemBackgroundOdd;
        // Rows alternate between the even and odd genre shades by position.
        rowView.setBackgroundColor(
                ContextCompat.getColor(getContext(), rowBackgroundColor)
        );

        //--Load name
        holder.titleView.setText(tag.getName());

        //--Load station count
        int stationCount = tag.getCount();
        // Only counts above one use the plural suffix, so 0 and 1 both get the singular one;
        // Locale.US keeps the number in ASCII digits.
        final String countText = String.format(Locale.US, "%d %s", stationCount,
                parent.getContext().getString(
                        stationCount > 1 ? R.string.grouping_list_station_count_suffix_plural :
                                R.string.grouping_list_station_count_suffix));
        holder.stationCountView.setText(countText);

        return rowView;
    }
}
