/*
 * Supplies station suggestions for a search box. Its Filter ranks stations against the typed text
 * on Android's filter thread and hands the ranked list to the UI thread, which swaps it in and
 * refreshes the rows. Each row shows the station name, a smaller grey province name when that adds
 * information, and a favorite toggle backed by LocalDataManager. Queries longer than two
 * characters also schedule an analytics event, which is sent only if no newer query replaces it
 * within three seconds.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import me.xdrop.fuzzywuzzy.model.BoundExtractedResult;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.model.Station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.bluespiresoftware.aRadioCat.R;

public class SearchSuggestionAdapter extends BaseAdapter implements Filterable, View.OnClickListener {

    private final LayoutInflater inflater;
    /**
     * Current suggestions; the list is replaced as a whole in publishResults and never edited in
     * place.
     */
    private List<BoundExtractedResult<Station>> results;
    private Filter filter;
    /**
     * Stations ordered by hit count, built on the first filtering and reused for every later
     * query.
     */
    private ArrayList<Station> sortedStations;
    /**
     * Pending analytics timer, kept so that a newer query can cancel it.
     */
    private Timer logTimer;

    public SearchSuggestionAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        results = new ArrayList<>();
    }

    /**
     * Returns the province suffix for a row, or null when the station has no province (id -1) or
     * its name already contains the province name. The suffix is drawn at 80% text size in grey.
     */
    private static SpannableString buildProvinceSpan(Station station) {
        final String appendStr;
        final int provinceId = station.getProvinceId();

        if (provinceId == -1) {
            appendStr = null;
        } else {
            appendStr = station.getProvinceName();
        }

        if (appendStr != null && station.getName().contains(appendStr)) {
            return null;
        }

        SpannableString ss = null;
        if (appendStr != null) {
            final int ssLength = appendStr.length();

            float sizeProp = 0.8f;
            ss = new SpannableString(appendStr);
            ss.setSpan(new RelativeSizeSpan(sizeProp), 0, ssLength, 0);
            ss.setSpan(new ForegroundColorSpan(0xFF888888), 0, ssLength, 0);
        }

        return ss;
    }

    private List<BoundExtractedResult<Station>> getResults() {
        return results;
    }

    @Override
    public int getCount() {
        return getResults().size();
    }

    @Override
    public Filter getFilter() {
        // The filter is created once and cached, so every call returns the same one.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();

                    if (sortedStations == null) {
                        //--Populate sorted stations (by hit count, most popular first)
                        AppUtils.logVerbose("SearchSuggestionAdapter initializing " +
                                "popularity sorted stations array...");
                        // Copies the station list, so sorting leaves the order of DataManager's
                        // own list untouched.
                        sortedStations = new ArrayList<>(DataManager.getStations());

                        Collections.sort(sortedStations,
                                (first, second) -> second.getHitCount().compareTo(first.getHitCount()));
                    }

                    List<BoundExtractedResult<Station>> orderedStations =
                            DataManager.searchStations(constraint, 20, sortedStations);

                    // When the search returns null, values stay null and publishResults keeps the
                    // previous suggestions.
                    if (orderedStations != null) {
                        filterResults.values = orderedStations;
                        filterResults.count = orderedStations.size();
                    }

                    return filterResults;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                    // Runs on the UI thread, so results and the refresh change where the list
                    // reads them.
                    if (filterResults.values != null) {
                        results = (List<BoundExtractedResult<Station>>)
                                filterResults.values;
                        notifyDataSetChanged();

                        // Send analytics event delayed
                        if (constraint.length() > 2) {
                            // Only queries of three or more characters are logged, and only with
                            // the number of suggestions found.
                            scheduleSearchLog(constraint.toString(), results.size());
                        }
                    }
                }
            };
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        // Unwraps the matched Station from the search result at that position.
        return getResults().get(position).getReferent();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder holder;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_item_search, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        Station station = (Station) getItem(position);
        // The station id is rewritten on every bind, so onClick reads the station this recycled
        // row now shows.
        holder.stationId = station.getId();

        SpannableString appendSS = buildProvinceSpan(station);

        // Combine station name and province name
        CharSequence text = new SpannableString(station.getName());
        if (appendSS != null) {
            text = TextUtils.concat(text, " ", appendSS);
        }

        holder.titleView.setText(text, TextView.BufferType.SPANNABLE);

        // The favorite toggle is wired up only once StationListAdapter's shared icons exist.
        if (StationListAdapter.favoriteIcon != null) {
            updateFavoriteButton(holder.favoriteButton, station.getId(), inflater.getContext());
            holder.favoriteButton.setOnClickListener(this);
        }

        int rowColorId = position % 2 == 0 ? R.color.colorListViewStationBackgroundEven
                : R.color.colorListViewStationBackgroundOdd;
        rowView.setBackgroundResource(rowColorId);

        return rowView;
    }

    /**
     * Debounces analytics: each call cancels the previous timer, so typing "roc" and then "rock"
     * within three seconds sends one event, for "rock". Only the result count goes to analytics;
     * the query text goes to the local log only.
     */
    public void scheduleSearchLog(final String query, final int resultCount) {
        if (logTimer != null) {
            logTimer.cancel();
        }
        final Timer timer = logTimer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppUtils.sendAnalyticsEvent(inflater.getContext(),
                        "Search",
                        new String[]{ "Results" },
                        new String[]{ Integer.toString(resultCount) });

                AppUtils.logInfo("Search query log sent: " + query);
                // Its only task is done, so the timer's thread ends.
                timer.cancel();
            }
        }, 3000);
    }

    @Override
    public void onClick(View v) {
        // Accessing favorites button, on click handling...
        ViewGroup vg = (ViewGroup) v.getParent();
        Context context = inflater.getContext();
        if (vg != null) {
            // The button's parent must be the row view carrying the ViewHolder tag that getView
            // set.
            ViewHolder viewHolder = (ViewHolder) vg.getTag();
            final int id = viewHolder.stationId;
            AppUtils.logVerbose("Clicked search favorite button for station id: " + id);
            // Toggles the stored favorite state, then redraws the icon from the stored value.
            if (LocalDataManager.isFavorite(context, id)) {
                LocalDataManager.removeFavorite(context, id);
            } else {
                LocalDataManager.addFavorite(context, id);
            }
            updateFavoriteButton((ImageButton) v, id, context);
        }
    }

    /**
     * Chooses the icon from LocalDataManager's current state, not from the button's previous
     * image.
     */
    private void updateFavoriteButton(ImageButton favButton, int stationId, Context context) {
        final boolean isFavorite = LocalDataManager.isFavorite(context, stationId);
        Drawable src = isFavorite ?
                StationListAdapter.favoriteIcon :
                StationListAdapter.unfavoriteIcon;
        favButton.setImageDrawable(src);
    }

    private static class ViewHolder {
        final TextView titleView;
        final ImageButton favoriteButton;
        int stationId;

        ViewHolder(View rowView) {
            titleView = rowView.findViewById(R.id.suggestion_text);
            favoriteButton = rowView.findViewById(R.id.suggestion_favorite_button);
        }
    }

}
