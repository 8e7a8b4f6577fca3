package app.radio.ui;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.lorlalor.radyokulesi.model.Station;

import app.ui.adapter.StationView;

import java.util.Objects;

/**
 * Station list for picking a station (alarm screen): a tap selects the station instead of playing
 * it. The selection lives in the StationView adapter, so a retained instance keeps it.
 */
public class StationListPresenter extends StationListFragment {

  @Override public void onListItemClick(ListView l, View v, int position, long id) {
    setSelectedStation((Station) Objects.requireNonNull(getListAdapter()).getItem(position));
  }

  @Override public StationView getStationAdapter(Context context) {
    StationView adapter = (StationView) this.adapter;

    if (adapter == null) {
      context = context == null ? getActivity() : context;
      adapter = new StationView(context);
      setListAdapter(adapter);
    }

    return adapter;
  }

  public Station getSelectedStation() {
    return getStationAdapter(null).getCurrentStation();
  }

  public void setSelectedStation(Station station) {
    getStationAdapter(null).setStation(station);
  }
}
