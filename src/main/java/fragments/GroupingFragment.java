package fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.model.Province;
import com.lorlalor.radyokulesi.model.Tag;

import app.ui.adapter.ProvinceListAdapter;
import app.ui.adapter.TagListAdapter;

/**
 * The genre list or the province list, grouped. A click filters the main station list to the
 * chosen genre or province.
 */
public class GroupingFragment extends ListFragment {

    private MainActivity activity;
    private MainActivity.FilterType filterType;

    /**
     * Sets the list type. The adapter is rebuilt now if the view exists, otherwise when it is
     * created.
     */
    public void setup(MainActivity activity, MainActivity.FilterType filterType) {
        this.activity = activity;
        this.filterType = filterType;
        if (getView() != null) {
            setListAdapter(createAdapter());
        }
    }

    public MainActivity.FilterType getFilterType() {
        return filterType;
    }

    private ListAdapter createAdapter() {
        if (filterType == null) return null;
        switch (filterType) {
            case Genre:
                return new TagListAdapter(activity, DataManager.getTags());
            case Province:
                return new ProvinceListAdapter(activity);
        }
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(createAdapter());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (filterType == MainActivity.FilterType.Genre) {
            Tag tag = (Tag) getListAdapter().getItem(position);
            activity.onGenreClicked(tag, false);
        } else if (filterType == MainActivity.FilterType.Province) {
            // Header rows map to no province and are ignored.
            Province province = ((ProvinceListAdapter) getListAdapter()).getProvince(position);
            if (province != null) {
                activity.onProvinceClicked(province, false);
            }
        }
    }
}
