/*
 * Shows DataManager's province groups as one flat list in which each group's name row is followed
 * by its provinces' rows. Each group's province count is cached in groupSizes. Header detection,
 * group-name lookup and province lookup all walk that array, counting one extra position per
 * header. calculateIndices rebuilds the cache at construction and on every notifyDataSetChanged,
 * before the list is told to redraw, so getCount and the position math follow the current groups.
 * Header rows show a translated group name; other rows show a province name and its station count.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.model.Province;
import com.lorlalor.radyokulesi.model.ProvinceGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import net.bluespiresoftware.aRadioCat.R;

public class ProvinceListAdapter extends BaseAdapter implements Refreshable {

    /**
     * View type ids returned by getItemViewType. The list hands getView a recycled row only for a
     * position of the same type, so each branch of getView can cast the row's tag to its own
     * holder class.
     */
    private static final int TYPE_LIST = 0;
    private static final int TYPE_HEADER = 1;
    private static final int VIEW_TYPE_COUNT = 2;
    private final LayoutInflater inflater;
    /**
     * Stays 0, with groupSizes null, until calculateIndices finds province groups.
     */
    private int totalCount = 0;
    /**
     * One entry per group, holding that group's province count in DataManager order; every
     * position lookup walks it.
     */
    private int[] groupSizes = null;

    public ProvinceListAdapter(Context context) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        inflater = LayoutInflater.from(context);

        // Computed here so getCount is ready before the list first asks; later data changes are
        // picked up through notifyDataSetChanged.
        calculateIndices();
    }

    private void calculateIndices() {
        ArrayList<ProvinceGroup> provinceGroups = getProvinceGroups();
        // Without groups, the previous counts are kept; on the first call that leaves zero rows.
        if (provinceGroups == null) {
            AppUtils.logError("calculateListViewIndices called without " +
                    "provinceGroups in place in DataManager.");
            return;
        }

        int size = provinceGroups.size();
        totalCount = 0; // Plus 1 for each header
        groupSizes = new int[size];
        for (int i = 0; i < size; i++) {
            int sizeOfGroup = provinceGroups.get(i).getProvinces().size();
            groupSizes[i] = sizeOfGroup;
            totalCount += sizeOfGroup;
            // Each group adds its provinces plus one header row, so sizes [3, 2] give a total of
            // 7.
            totalCount += 1;
        }
        AppUtils.logInfo("Groups total size: " + totalCount + " group counts: " + Arrays.toString(groupSizes));
    }

    /**
     * Returns the name of the group whose header sits at position, or null when position is not a
     * header. With sizes [3, 2] the headers are at 0 and 4.
     */
    private String getGroupName(int position) {
        int posCounter = 0;
        int groupIndex = 0;
        for (int groupSize : groupSizes) {
            if (position == posCounter) { //List item position is pointing to a header
                return getProvinceGroups().get(groupIndex).getName();
            }
            posCounter += groupSize + 1;
            groupIndex++;
        }

        return null;
    }

    /**
     * Maps the two built-in group names to English, German or Arabic by the app's language.
     * Turkish, or a language with no entry, returns the name unchanged.
     */
    private static String translateGroupName(final String str) {
        HashMap<String, HashMap<String, String>> dict = new HashMap<>();
        dict.put("Türkiye", new HashMap<String, String>());
        dict.put("Diğer", new HashMap<String, String>());
        dict.get("Türkiye").put("en", "Turkey");
        dict.get("Türkiye").put("de", "Türkei");
        dict.get("Türkiye").put("ar", "تركيا");
        dict.get("Diğer").put("en", "Rest of the World");
        dict.get("Diğer").put("de", "Rest der Welt");
        dict.get("Diğer").put("ar", "عالم");

        String language = AppUtils.getLanguage();
        if (language.equals("tr")) {
            return str;
        }
        final String translation = dict.get(str).get(language);
        return translation != null ? translation : str;
    }

    private ArrayList<ProvinceGroup> getProvinceGroups() {
        return DataManager.getProvinceGroups();
    }

    /**
     * Maps a flat list position to the province it shows, or null for a header or for a position
     * past the last group. The index expression reduces to position - posCounter - 1. With sizes
     * [3, 2], position 5 skips group 0 (posCounter becomes 4), falls in group 1 because 5 <= 4 +
     * 2, and picks index 5 - 4 - 1 = 0.
     */
    public Province getProvince(int position) {
        ArrayList<ProvinceGroup> groups = getProvinceGroups();

        int posCounter = 0;
        for (int groupIndex = 0; groupIndex < groupSizes.length; groupIndex++) {
            int groupSize = groupSizes[groupIndex];
            if (position == posCounter) {
                AppUtils.logError("Position: " + position + " is a HEADER. This should never happen.");
                return null;
            } else if (position <= posCounter + groupSize) {
                // found the correct group for the user's position
                return groups.get(groupIndex).getProvinces().get
                        (
                                position
                                        - (groupIndex + 1) // because every group is preceded with a title
                                        - (posCounter - groupIndex) // subtract items of previous groups
                        );
            }
            posCounter += groupSize + 1; // adding 1 for header
        }
        AppUtils.logError("POSITION " + position + " ERRORED.");
        return null;
    }

    @Override
    public int getCount() {
        return totalCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * A position is a header only when it equals a group's starting position; every other position
     * is a province row.
     */
    @Override
    public int getItemViewType(int position) {
        int itemType = TYPE_LIST;
        int posCounter = 0;
        for (int groupSize : groupSizes) {
            if (position == posCounter) { //List item position is pointing to a header
                itemType = TYPE_HEADER;
                break;
            }
            posCounter += groupSize + 1;
        }
        return itemType;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type decides which layout and holder a recycled row carries, so it is resolved
        // before convertView is read.
        int type = getItemViewType(position);
        View rowView = convertView;
        final HeaderViewHolder headerHolder;
        final GroupViewHolder holder;

        switch (type) {
            case TYPE_HEADER:
                if (rowView == null) {
                    rowView = inflater.inflate(R.layout.list_item_grouping_header, parent, false);
                    headerHolder = new HeaderViewHolder();

                    //--Find UI
                    headerHolder.title = rowView.findViewById(R.id.grouping_header_title);
                    rowView.setTag(headerHolder);
                } else {
                    headerHolder = (HeaderViewHolder) rowView.getTag();
                }

                //--Load name and set style
                String groupName = getGroupName(position);
                headerHolder.title.setText(translateGroupName(groupName));
                rowView.setBackgroundColor(
                        ContextCompat.getColor(parent.getContext(), R.color.colorDarkBackground)
                );

                // Header rows are disabled and lose any click listener, so they do not act like
                // province rows.
                rowView.setEnabled(false);
                rowView.setOnClickListener(null);
                break;

            case TYPE_LIST:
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
                int rowBackgroundColor = position % 2 == 0 ? R.color.provinceListItemBackgroundEven
                        : R.color.provinceListItemBackgroundOdd;
                // Even and odd shading follows the absolute position, which counts header rows
                // too.
                rowView.setBackgroundColor(
                        ContextCompat.getColor(parent.getContext(), rowBackgroundColor)
                );

                //--Find linked Province
                Province province = getProvince(position);

                //--Load name
                if (province != null) {
                    holder.titleView.setText(province.getName());

                    //--Load station count
                    int stationCount = province.getCount();
                    // Only counts above one use the plural suffix, so 0 and 1 both get the
                    // singular one. Locale.US keeps the number in ASCII digits whatever the device
                    // locale.
                    final String countText = String.format(Locale.US, "%d %s", stationCount,
                            parent.getContext().getString(
                                    stationCount > 1 ? R.string.grouping_list_station_count_suffix_plural :
                                            R.string.grouping_list_station_count_suffix));
                    holder.stationCountView.setText(countText);
                }
                break;
        }

        return rowView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Indices must be rebuilt before the base call, because that call makes the list query
        // getCount and getView again.
        calculateIndices();
        super.notifyDataSetChanged();
    }

    /**
     * Holds the header row's title view and is stored as the row's tag, so later binds skip the
     * view lookup.
     */
    static class HeaderViewHolder {
        TextView title;
    }
}
