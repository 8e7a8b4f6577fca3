/*
 * Fills a station list view from one of three sources: all stations, the user's favorites, or the
 * stations of one genre or province. Loading runs from reloadStations through loadStations, which
 * copies the source list and may sort it. The adapter is filled with that list, and the same list
 * is handed to PlayerController. getView binds each row through a ViewHolder kept in the row's
 * tag, and onClick reads that tag back to toggle the favorite state. The adapter registers itself
 * on EventBus when built and reloads on favorite, station and sort-order events; a new source set
 * through setListSource or setListType only shows after reload().
 */
package app.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.EventMessage;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.PlayerController;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.model.BaseModelWithLocalizedName;
import com.lorlalor.radyokulesi.model.Station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import net.bluespiresoftware.aRadioCat.R;

public class StationListAdapter extends ArrayAdapter<Station> implements View.OnClickListener {
    /**
     * Shared by every instance and loaded once, from the application context, by the first
     * constructor that finds them null.
     */
    static Drawable favoriteIcon, unfavoriteIcon;

    /**
     * Type 991 or 992 leaves grouping null and groupValue at -1; the grouping constructor always
     * fixes the type at 993.
     */
    public static class ListSource {
        final int type;
        final MainActivity.FilterType grouping;
        final int groupValue;

        ListSource(int type) {
            this.type = type;
            this.grouping = null;
            this.groupValue = -1;
        }

        ListSource(MainActivity.FilterType grouping, int groupValue) {
            this.type = 993;
            this.grouping = grouping;
            this.groupValue = groupValue;
        }

        int getGroupValue() {
            return groupValue;
        }

        MainActivity.FilterType getGrouping() {
            return grouping;
        }

        int getType() {
            return type;
        }
    }

    private ListSource source;
    private LayoutInflater inflater;

    /**
     * Read only when a row is first inflated, so changing it later affects only rows inflated
     * after the change.
     */
    boolean
        favoriteButtonHidden = false;
    /**
     * favoritesList is true only for type 992 and makes unfavoriting ask for confirmation;
     * dragEnabled swaps the drag handle with the favorite button.
     */
    private boolean
        favoritesList = false,
        dragEnabled = false;

    public StationListAdapter(final Context context) {
        super(context, 0, new ArrayList<>());
        // Must come before initialize, because the first load reads source and would fail while it
        // is still null.
        setListType(991);

        if (favoriteIcon == null) {
            Context appContext = context.getApplicationContext();
            favoriteIcon = ContextCompat.getDrawable(appContext, R.drawable.favorite_icon);
            unfavoriteIcon = ContextCompat.getDrawable(appContext, R.drawable.unfavorite_icon);
        }

        initialize(context);
    }

    private void initialize(final Context context) {
        inflater = LayoutInflater.from(context);

        // Registration is what lets onEvent receive the reload triggers.
        EventBus.getDefault().register(this);

        // The adapter is still empty here, so there is nothing to clear.
        reloadStations(false);
    }

    // 991: all stations, 992: favorites, 993: stations of a genre or province
    private ArrayList<Station> loadStations() {
        List<Station> stations;

        // Any type other than 991, 992 or 993, and any grouping other than Genre or Province, ends
        // in an AssertionError.
        switch (source.getType()) {
            case 992:
                stations = LocalDataManager.getFavoriteStations();
                break;
            case 993:
                MainActivity.FilterType grouping = source.getGrouping();
                int groupId = source.getGroupValue();
                switch (grouping) {
                    case Genre:
                        stations = DataManager.getStationsByGenre(groupId);
                        break;
                    case Province:
                        stations = DataManager.getStationsByProvince(groupId);
                        break;
                    default:
                        throw new AssertionError("UNKNOWN GROUPING TYPE " + grouping);
                }
                break;
            case 991:
                stations = DataManager.getStations();
                break;
            default:
                throw new AssertionError("invalid type");
        }

        // kopyala
        ArrayList<Station> copy = new ArrayList<>(stations);

        // sort the list
        if (source.getType() != 992
            && SessionManager.getSortOrder() == SessionManager.SortOrder.Popularity) {
            // Sorting works on the copy, so the list from the data managers keeps its order;
            // favorites (992) always keep their stored order, even under popularity sorting.
            Collections.sort(copy, (o1, o2) -> compareByHitCount(o1, o2));
        }

        return copy;
    }

    private static int compareByHitCount(Station station1, Station station2) {
        // Arguments are swapped to sort in descending order, e.g. hits 10 and 3 give
        // 3.compareTo(10) < 0, so the station with 10 comes first.
        return station2.getHitCount().compareTo(station1.getHitCount());
    }

    /**
     * Positive-button callback of the confirmation dialog; it removes the favorite and then
     * refreshes the icon of the button that was tapped.
     */
    private void removeFavorite(int stationId, View view, DialogInterface dialogInterface, int i) {
        LocalDataManager.removeFavorite(this.getContext(), stationId);
        updateFavoriteButton((ImageButton) view, stationId);
    }

    private void reloadStations(boolean clearList) {
        ArrayList<Station> list = loadStations();

        // The count logged is that of the freshly loaded list, before it is added to the adapter.
        AppUtils.logDebug("StationListAdapter reloaded source: " + list.size() + " stations.");

        // Only the first load, made from initialize, passes false, when the adapter holds no items
        // yet.
        if (clearList)
            clear();

        addAll(list);
        if (clearList)
            notifyDataSetChanged();

        // The player gets the same sorted copy that the rows show.
        PlayerController.setStationList(list);
    }

    private void updateFavoriteButton(ImageButton button, int stationId) {
        // The icon reflects the stored favorite state at call time, so it must be called again
        // after each add or remove.
        Drawable icon = LocalDataManager.isFavorite(getContext(), stationId) ? favoriteIcon : unfavoriteIcon;
        button.setImageDrawable(icon);
    }

    protected Station getCurrentStation() {
        return PlayerController.getCurrentStation();
    }

    /**
     * stationId is rewritten on every bind, because recycled rows change stations; nightMode is
     * captured only at inflation.
     */
    private static class ViewHolder {
        int stationId;
        boolean nightMode;

        ImageView logo;
        TextView title, genres, province;
        View dragHandle;
        ImageButton favoriteButton;
        ImageView newBadge;
        TextView popularityOrderLabel;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        Station station = getItem(position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_station, parent, false);
            // The listener is set even when the button is about to be hidden with GONE.
            convertView.findViewById(R.id.favorite_button).setOnClickListener(this);

            holder = new ViewHolder();
            holder.logo = convertView.findViewById(R.id.station_logo);
            holder.title = convertView.findViewById(R.id.station_title);
            holder.genres = convertView.findViewById(R.id.station_genres);
            holder.province = convertView.findViewById(R.id.station_province);
            // favoriteButton stays null when hidden, and every later use checks for that null.
            if (!favoriteButtonHidden)
                holder.favoriteButton = convertView.findViewById(R.id.favorite_button);
            else
                convertView.findViewById(R.id.favorite_button).setVisibility(View.GONE);
            holder.newBadge = convertView.findViewById(R.id.station_yeni_badge);
            holder.popularityOrderLabel = convertView.findViewById(R.id.station_popularity_order_label);

            holder.dragHandle = convertView.findViewById(R.id.dragging_handle);
            // Only a starting state; each bind below sets the handle to VISIBLE or INVISIBLE.
            holder.dragHandle.setVisibility(View.GONE);

            holder.nightMode = LocalDataManager.isNightModeSet(context);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.stationId = station.getId();

        LocalDataManager.loadStationLogoInto(context, holder.logo, station);

        holder.title.setText(station.getName());
        holder.genres.setText(station.makeListViewGenresSpannableText(holder.nightMode), TextView.BufferType.SPANNABLE);

        // The province shows only when the station has one (id not -1) and its genre line is
        // short; INVISIBLE keeps the row height steady.
        if (station.getProvinceId() != -1
            && !station.hasLongGenreLine()) {
            holder.province.setText(station.getProvinceName());
            holder.province.setVisibility(View.VISIBLE);
        } else {
            holder.province.setVisibility(View.INVISIBLE);
        }

        holder.dragHandle.setVisibility(dragEnabled ? View.VISIBLE : View.INVISIBLE);
        if (holder.favoriteButton != null)
            holder.favoriteButton.setVisibility(dragEnabled ? View.INVISIBLE : View.VISIBLE);

        if (!favoriteButtonHidden && holder.favoriteButton != null)
            updateFavoriteButton(holder.favoriteButton, station.getId());


        Station currentStation = getCurrentStation();
        // The currently playing station gets the selected background instead of the even or odd
        // stripe.
        boolean playing = currentStation != null && station.getId() == currentStation.getId();
        setRowBackground(position, convertView, playing);

        int badgeVisibility = station.isNew() ? View.VISIBLE : View.GONE;
        holder.newBadge.setVisibility(badgeVisibility);

        if (SessionManager.getSortOrder() == SessionManager.SortOrder.Popularity) {
            holder.popularityOrderLabel.setVisibility(View.VISIBLE);
            // The popularity order is zero-based, so 0 is shown as "1."; Locale.US fixes the digit
            // format.
            holder.popularityOrderLabel.setText(String.format(Locale.US, "%d.", station.getPopularityOrder() + 1));
        } else {
            holder.popularityOrderLabel.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Returns null when a genre or province id has no match.
     */
    public String getTitle(Context context) {
        switch (source.getType()) {
            case 992:
                return context.getString(R.string.category_title_favorilerim);
            case 993:
                switch (source.getGrouping()) {
                    case Genre:
                        BaseModelWithLocalizedName tag = DataManager.getTagById(source.getGroupValue());
                        // Gives null when the genre id has no matching tag.
                        return tag == null ? null : tag.getName();
                    case Province:
                        BaseModelWithLocalizedName province = DataManager.getProvinceById(source.getGroupValue());
                        return province == null ? null : province.getName();
                }
                break;
            case 991:
                return context.getString(R.string.category_title_tum_radyolar);
        }

        return null;
    }

    public void reload() {
        reloadStations(true);
    }

    public void setDragEnabled(boolean isEnabled) {
        // Skips the full redraw when nothing changes.
        if (dragEnabled == isEnabled)
            return;

        dragEnabled = isEnabled;

        notifyDataSetChanged();
    }

    protected void setRowBackground(int pos, View view, boolean playing) {
        // Example: with nothing playing, position 4 gets the even color and position 5 the odd
        // one.
        int backgroundId = playing ? R.color.colorListViewSelectedStationBackground
            : pos % 2 == 0 ? R.color.colorListViewStationBackgroundEven : R.color.colorListViewStationBackgroundOdd;

        view.setBackgroundColor(ContextCompat.getColor(getContext(), backgroundId));
    }

    public void setListType(int type) {
        // Type 993 can only be set through setListSource, which also supplies its grouping;
        // neither setter reloads.
        if (type != 991 && type != 992) {
            throw new AssertionError("INVALID TYPE " + type);
        }

        source = new ListSource(type);
        favoritesList = type == 992;
    }

    public void setListSource(MainActivity.FilterType grouping, int groupId) {
        // This doesn't reload; call reload() to apply it.
        source = new ListSource(grouping, groupId);
        favoritesList = false;
    }

    @Override
    public void onClick(View view) {
        // Climbs from the button to the row root, whose tag holds the ViewHolder, so it depends on
        // the button sitting two levels below that root.
        ViewGroup vg = (ViewGroup) view.getParent().getParent(); //hack!
        if (vg == null) return;

        int stationId = ((ViewHolder) vg.getTag()).stationId;

        AppUtils.logDebug("Clicked " + stationId);

        // Outside the favorites list, a tap toggles at once; inside it, removal asks for
        // confirmation first.
        if (LocalDataManager.isFavorite(getContext(), stationId)) {
            if (!favoritesList) {
                // favoriteish bir listede değilseyiz LocalDataManager el ile çıkart.
                LocalDataManager.removeFavorite(getContext(), stationId);
            } else {
                // Favoriler listesiyse seçenek sun
                Station station;
                // If the station can't be found, no dialog is shown and the icon is left
                // unchanged.
                if ((station = DataManager.getStationById(stationId)) == null)
                    return;

                final Context context = getContext();
                String stationName = station.getName();
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(null)
                    .setMessage(context.getString(R.string.favorilerden_cikarilsin_mi, stationName))
                    .setPositiveButton(context.getString(R.string.evet), (dialog, which) -> removeFavorite(stationId, view, dialog, which)
                    )
                    .setNegativeButton(context.getString(R.string.hayir), null);

                builder.show();
            }
        } else {
            LocalDataManager.addFavorite(getContext(), stationId);
        }

        // In the dialog case the station is still a favorite here, so the icon stays the same
        // until the user confirms with "yes".
        updateFavoriteButton((ImageButton) view, stationId);
    }

    @Subscribe
    public void onEvent(EventMessage message) {
        String body = message.getMessage();

        if (body.equals("EVENT_FAVORITES_EDITED") || body.equals("EVENT_STATION_CHANGED")
            || body.equals("EVENT_STATION_SORTING_ORDER_CHANGED")) {
            // Reloads by clearing and refilling the adapter, then passing the new list to
            // PlayerController.
            reload();
        }
    }
}
