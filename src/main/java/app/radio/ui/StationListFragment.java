/*
 * Lists stations in a ListFragment backed by a lazily created StationListAdapter, and lets
 * favorites be reordered by dragging. Dragging is enabled only while sortingActive and
 * favoritesEditable are both true. refreshDraggingState combines the two flags, and
 * setDraggingEnabled attaches the DragSortController to the DragSortListView and animates the
 * finish button. Each drop moves the favorite in LocalDataManager and reloads the adapter. The
 * fragment and its adapter listen on EventBus from onCreate to onDestroy, and tapping a row
 * selects and plays that station.
 */
package app.radio.ui;

import static com.lorlalor.radyokulesi.AppUtils.logDebug;
import static com.lorlalor.radyokulesi.AppUtils.logError;
import static com.lorlalor.radyokulesi.AppUtils.logVerbose;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.mobeta.android.dslv.DragSortListView;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.EventMessage;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.PlayerController;
import com.lorlalor.radyokulesi.model.Station;

import app.ui.adapter.StationListAdapter;

import java.util.Objects;

import com.github.florent37.viewanimator.AnimationBuilder;
import com.github.florent37.viewanimator.ViewAnimator;
import com.mobeta.android.dslv.DragSortController;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import net.bluespiresoftware.aRadioCat.R;

public class StationListFragment extends ListFragment {
  /**
   * Created once in the constructor, then attached to or removed from the list view by
   * setDraggingEnabled.
   */
  private final DragSortListView.DropListener dropListener;
  private final DragSortListView.DragListener dragListener;

  protected StationListAdapter adapter;
  private DragSortController dragController;
  private boolean pendingRefresh;
  /**
   * favoritesEditable is set from outside and sortingActive by the sort toggle; dragging needs
   * both. favoriteOrderChanged records a drop during the current sort session, so leaving sort
   * mode can confirm the save.
   */
  private boolean favoritesEditable = false;
  private boolean sortingActive = false;
  private boolean favoriteOrderChanged = false;
  private Button finishSortingButton;

  public StationListFragment() {
    dropListener = this::onItemMoved;
    dragListener = new DragSortListView.DragListener() {
      @Override public void drag(int from, int to) {
      }
    };
  }

  private void setDraggingEnabled(boolean enable) {
    // If the fragment is not added, nothing is wired and the call only logs; onViewCreated calls
    // refreshDraggingState later. When enabling, the finish button is shown at animation start and
    // slides from 200 to 0 while fading in. When disabling, both pairs swap and the button is set
    // GONE at the end. The activity's sort icon is updated either way.
    if (isAdded()) {
      DragSortListView listView = ((DragSortListView) getListView());
      listView.setDragEnabled(enable);
      listView.setFloatViewManager(enable ? dragController : null);
      listView.setOnTouchListener(enable ? dragController : null);
      listView.setDropListener(enable ? dropListener : null);
      listView.setDragListener(enable ? dragListener : null);

      getStationAdapter(getActivity()).setDragEnabled(enable);

      float[] translations = new float[] { 200, 0 };
      float[] alphas = new float[] { 0, 1 };
      if (!enable) {
        translations = new float[] { translations[1], translations[0] };
        alphas = new float[] { alphas[1], alphas[0] };
      }

      AnimationBuilder viewAnimator = ViewAnimator.animate(finishSortingButton);
      if (enable) {
        viewAnimator.onStart(this::showFinishButton).decelerate();
      } else {
        viewAnimator.onStop(this::hideFinishButton).accelerate();
      }

      viewAnimator.translationY(translations[0], translations[1]).duration(250).alpha(alphas[0], alphas[1]).start();
    } else {
      logVerbose("setDraggingEnabled called but the content view is not there yet. Not a problem, will update itself on onViewCreated.");
    }

    notifyActivityFab();
  }

  /**
   * Turns drag mode on favorites on or off.
   * Shows and hides the finish sorting button too.
   */
  private void setSortingMode(boolean startSorting) {
    // Starting needs at least two favorites; with fewer, a toast is shown and sortingActive stays
    // unchanged. With no activity, sorting starts without the count check. Stopping shows the save
    // toast only if a drop changed the order in this session.
    if (startSorting) {
      FragmentActivity activity = getActivity();
      if (activity != null) {
        boolean notEnoughFavsToSort = LocalDataManager.getFavoritedStationIds(activity).size() < 2;
        if (notEnoughFavsToSort) {
          Toast.makeText(getActivity(), R.string.message_not_enough_favs_to_sort, Toast.LENGTH_SHORT).show();
          return;
        }

        showReorderTip();
        favoriteOrderChanged = false;
      }
    } else if (favoriteOrderChanged) {
      if (getActivity() != null) {
        Toast.makeText(getActivity(), R.string.favori_siralamaniz_kaydedildi, Toast.LENGTH_SHORT).show();
      }
      favoriteOrderChanged = false;
    }

    sortingActive = startSorting;
    refreshDraggingState();
  }

  private void notifyActivityFab() {
    try {
      // The cast throws if another activity hosts the fragment; that exception is caught and
      // logged.
      MainActivity activity = (MainActivity) getActivity();
      if (activity != null) {
        activity.updateSortIcon(null, isFavoritesEditable());
      }
    } catch (Exception e) {
      logError("Exception while trying to inform enclosing activity about the floating finish sorting button is pressed. " + e);
    }
  }

  private void onItemMoved(int start, int end) {
    // A drop onto its own position is ignored. Otherwise the stored order is changed first and the
    // adapter is reloaded so the rows follow it, and the reorder tip is marked as no longer
    // needed.
    if (start != end) {
      FragmentActivity activity = getActivity();
      LocalDataManager.moveFavorite(activity, start, end);
      reloadAdapter();
      favoriteOrderChanged = true;

      //Sort tip no more needed
      LocalDataManager.setFavoritesReorderTipShown(activity);
    }
  }

  private void onFinishSortingClicked(View view) {
    setSortingMode(false);
  }

  private void showFinishButton() {
    finishSortingButton.setVisibility(View.VISIBLE);
  }

  private void hideFinishButton() {
    finishSortingButton.setVisibility(View.GONE);
  }

  public void scrollToStation(final Station station) {
    // The station's index in the player's station list is used directly as the row position. -1 is
    // ignored, and a list view that does not exist yet is caught and logged.
    int pos = station.findIndexInList(PlayerController.getStationList());
    if (pos >= 0) {
      try {
        ListView listView = getListView();
        listView.requestFocusFromTouch();
        listView.setSelection(pos);
      } catch (Exception e) {
        logError("EXCEPTION WHILE SCROLLING LISTVIEW TO STATION: " + e.getMessage());
      }
    }
  }

  public void scrollToTop() {
    // Before the fragment is added, the scroll is deferred through pendingRefresh and run in
    // onResume.
    if (isAdded()) {
      getListView().setSelectionAfterHeaderView();
    } else {
      pendingRefresh = true;
    }
  }

  /**
   * True if we can reorder the stuff here.
   */
  public void setFavoritesEditable(boolean isEditable) {
    // Changing editability also leaves sort mode, so a pending order change is confirmed first.
    favoritesEditable = isEditable;
    setSortingMode(false);
    refreshDraggingState();
  }

  public void showReorderTip() {
    FragmentActivity activity = getActivity();
    // The tip is shown only until it has been marked shown, which onItemMoved does after the first
    // move, and only when there is more than one favorite.
    if (activity != null && !LocalDataManager.isFavoritesReorderTipShown(getActivity()) && LocalDataManager.getFavoritedStationIds(activity).size() > 1) {
      Toast.makeText(activity, R.string.favorite_reorder_tip_message, Toast.LENGTH_SHORT).show();
    }
  }

  public void toggleSortingMode() {
    setSortingMode(!sortingActive);
  }

  /**
   * Enables dragging only while sorting is active and the favorites are editable.
   */
  public void refreshDraggingState() {
    boolean enableDragging = sortingActive && favoritesEditable;
    setDraggingEnabled(enableDragging);
  }

  // region OVERRIDES

  @Override public void onListItemClick(ListView l, View v, int position, long id) {
    // requireNonNull fails at once if no adapter is set.
    PlayerController.selectStation((Station) Objects.requireNonNull(getListAdapter()).getItem(position));
    PlayerController.beginPlayingCurrentStation(true);
  }

  @Override public void setListAdapter(ListAdapter listAdapter) {
    logVerbose("StationListFragment setListAdapter: " + listAdapter);
    // A null adapter clears the list but keeps the field, so onCreate can reuse the same adapter
    // when this instance is created again after onDestroy.
    if (listAdapter != null) {
      adapter = (StationListAdapter) listAdapter;
    }
    super.setListAdapter(listAdapter);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    logVerbose(this + " created. (savedInstanceState:" + savedInstanceState + ")");

    EventBus.getDefault().register(this);

    // A kept adapter is reused. Otherwise one is built only once stations exist; if they arrive
    // later, EVENT_INIT_DATA_UPDATED builds it.
    if (adapter != null) {
      logVerbose("StationListAdapter found recycled list adapter! " + adapter);
      // onDestroy let go of its events; it listens again and catches up on what it missed.
      if (!EventBus.getDefault().isRegistered(adapter)) {
        EventBus.getDefault().register(adapter);
        adapter.reload();
      }
      setListAdapter(adapter);
    } else if (DataManager.hasStations()) {
      reloadAdapter();
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_station_list, container, false);
  }

  @Override public void onDestroy() {
    logVerbose(this + " destroyed. ");
    EventBus.getDefault().unregister(this);
    // Unregistering the adapter pairs with its re-registration in onCreate.
    if (adapter != null) EventBus.getDefault().unregister(adapter);
    setListAdapter(null);
    super.onDestroy();
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
  }

  @Subscribe public void onEventMainThread(EventMessage message) {
    if (message.getMessage().equals("EVENT_INIT_DATA_UPDATED")) {
      logDebug(this + " got stations updated event. WILL RELOAD NOW, AND THIS MAY BE UNNECESSARY. Test it sometime.");
      reloadAdapter();
    }
  }

  @Override public void onResume() {
    super.onResume();

    if (pendingRefresh) {
      scrollToTop();
      pendingRefresh = false;
    }
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    DragSortListView listView = ((DragSortListView) getListView());

    // Dragging starts on touch down, and rows can be sorted but not removed. The controller
    // reaches the list only through setDraggingEnabled.
    dragController = new DragSortController(listView);
    dragController.setRemoveEnabled(false);
    dragController.setSortEnabled(true);
    dragController.setDragInitMode(DragSortController.ON_DOWN);

    finishSortingButton = view.findViewById(R.id.finish_sorting_button);
    finishSortingButton.setOnClickListener(this::onFinishSortingClicked);

    // Drag state is applied only once stations exist.
    if (DataManager.hasStations()) {
      refreshDraggingState();
    }
  }

  public StationListAdapter getStationAdapter(Context context) {
    StationListAdapter adapter = this.adapter;

    // Returns the existing adapter, or creates and sets one, using the activity when context is
    // null.
    if (adapter == null) {
      context = context == null ? getActivity() : context;
      adapter = new StationListAdapter(context);
      setListAdapter(adapter);
    }

    return adapter;
  }

  // endregion

  public boolean isSortingActive() {
    return sortingActive;
  }

  public String getAdapterLabel(Context context) {
    // The adapter must already exist; this method does not create it.
    return adapter.getTitle(context);
  }

  public boolean isFavoritesEditable() {
    return favoritesEditable;
  }

  public void reloadAdapter() {
    // Creates the adapter first if needed, using the activity as its context.
    getStationAdapter(null).reload();
  }
}
