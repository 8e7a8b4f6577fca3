/*
 * Shows a station list fragment with an optional now-playing section, a toolbar search and a
 * sort-order toggle. onCreate inflates the layout and calls initFragments, which reuses a restored
 * list fragment or creates one through the overridable createListFragment. The search view is
 * wired only once the options menu is created. openSearch raises an overlay container to the
 * front, and the close listener moves it back to the lowest position. Picks from the search go
 * through selectStation, which starts playback and scrolls the list to the station.
 */
package com.lorlalor.radyokulesi.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.fragment.nowplaying.NowPlayingFragment;
import com.lorlalor.radyokulesi.manager.PlayerController;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.model.Station;
import com.lorlalor.radyokulesi.view.search.RKMaterialSearchView;

import app.radio.ui.StationListFragment;
import app.ui.adapter.SearchSuggestionAdapter;

import base.BaseToolbarActivity;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import net.bluespiresoftware.aRadioCat.R;

public class StationListActivity extends BaseToolbarActivity {

    /**
     * Holds the search view; it sits first in its parent's child order and stays GONE while the
     * search is closed.
     */
    FrameLayout searchOverlayContainer;
    StationListFragment listFragment;
    NowPlayingFragment nowPlayingFragment;
    RKMaterialSearchView searchView;
    protected FloatingActionButton fab;
    protected SmoothProgressBar initProgressBar;
    // for toasts
    private Toast toast;
    // subclasses
    protected final boolean fragmentsEnabled = false;
    protected final boolean showDivider = true;
    // this is for subclasses
    protected boolean nowPlayingEnabled = true;

    private void initFragments(int containerId) {
        AppUtils.logDebug("Initializing MainActivity fragments...");

        FragmentManager fm = getSupportFragmentManager();
        // get list fragment

        // Has a fragment already been created? (rotation happened?)
        Fragment f = fm.findFragmentById(containerId);
        // After recreation, the fragment manager has already restored the fragment in the
        // container; reusing it avoids adding a second list.
        if (f instanceof StationListFragment) {
            listFragment = (StationListFragment) f;
        } else {
            listFragment = createListFragment();
        }

        // Only an empty container gets the fragment added; on recreation the restored fragment
        // stays in place.
        if (f == null) // Is it first startup?
            fm.beginTransaction().add(R.id.listfragmentcontainer, listFragment).commit();

        // only proceed if this activity uses a now playing section
        if (nowPlayingEnabled) {
            // initiate nowplaying fragment if not already set up...
            if (fm.findFragmentById(R.id.now_playing_fragment) == null) {
                // Looked up by id so a restored now-playing fragment is not added twice; in that
                // case nowPlayingFragment stays null.
                AppUtils.logDebug("Creating NowPlaying...");
                nowPlayingFragment = new NowPlayingFragment();
                fm.beginTransaction().add(R.id.now_playing_fragment, nowPlayingFragment).commit();
            }
        } else {
            // This activity does not use a now playing section. Let's do the necessary cleanup.
            View npf = findViewById(R.id.now_playing_fragment);
            // Layouts without the now-playing view skip the hiding, but the list margin is still
            // adjusted below.
            if (npf != null) {
                npf.setVisibility(View.GONE);
                findViewById(R.id.now_playing_top_shadow).setVisibility(View.GONE);
            }

            adjustListContainerMargin();
        }
    }

    private void onSearchSuggestionClicked(AdapterView adapterView, View view, int position, long id) {
        // The adapter item is cast to Station; closing the search afterwards returns to the list
        // that selectStation has just scrolled.
        selectStation((Station) adapterView.getItemAtPosition(position));
        searchView.closeSearch();
    }

    private void setupSearchView() {
        searchView = findViewById(R.id.search_view);
        searchView.setVisibility(View.VISIBLE);

        searchView.setOnQueryTextListener(new RKMaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A match is selected and false returned. With no match, a toast appears and true
                // is returned, which the comment below describes as marking the search handled.
                Station firstMatch = (Station) searchView.getFirstSuggestionIfExists();
                if (firstMatch != null) {
                    selectStation(firstMatch);
                    return false;
                }
                AppUtils.logDebug("No station containing keyword '" + query + "' could be found.");
                Toast.makeText(getApplicationContext(), "Sonuç bulunamadı. Aramanızı gözden geçirip tekrar deneyin.", Toast.LENGTH_SHORT).show();
                // inform view that search has been handled
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnSearchViewListener(new RKMaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewClosed() {
                AppUtils.logDebug("Search view closed.");
                // Detaching the adapter and click listener undoes what openSearch attached, so
                // each open builds a fresh suggestion adapter.
                searchView.setOnItemClickListener(null);
                searchView.setAdapter(null);
                searchView.setTintViewVisible(false);

                // bring back to the back view.
                ViewGroup parent = (ViewGroup) searchOverlayContainer.getParent();
                // Re-adding at index 0 puts the overlay first in child order, so it draws beneath
                // its siblings; this reverses bringChildToFront in openSearch.
                parent.removeView(searchOverlayContainer);
                parent.addView(searchOverlayContainer, 0);
                searchOverlayContainer.setVisibility(View.GONE);

                // and show nowplayingfragment again if in use by this activity
                if (nowPlayingEnabled) {
                    try {
                        // findViewById returns null when the layout lacks this view, and the
                        // setVisibility call then raises the NullPointerException caught below.
                        findViewById(R.id.now_playing_fragment).setVisibility(View.VISIBLE);
                    } catch (NullPointerException ex) {
                        AppUtils.logError("couldn't find nowplaying fragment view?");
                    }
                }
            }

            @Override
            public void onSearchViewShown() {
                // hide nowplaying fragment if in use by this activity
                if (nowPlayingEnabled) {
                    try {
                        findViewById(R.id.now_playing_fragment).setVisibility(View.GONE);
                    } catch (NullPointerException ex) {
                        AppUtils.logError("couldn't find nowplaying fragment view?");
                    }
                }
            }
        });

        searchView.setHint(getString(R.string.searchbar_hint));
    }

    private void openSearch() {
        AppUtils.logDebug("Search button pressed");
        searchOverlayContainer.setVisibility(View.VISIBLE);
        // bringChildToFront moves the overlay to the end of its parent's child list, so it draws
        // above its siblings while the search is shown.
        searchOverlayContainer.getParent().bringChildToFront(searchOverlayContainer);
        searchView.setAdapter(new SearchSuggestionAdapter(this));
        searchView.setOnItemClickListener((adapterView, view, i, l) -> onSearchSuggestionClicked(adapterView, view, i, l));
        searchView.setTintViewVisible(true);
        searchView.showSearch();
    }

    /**
     * Removes the bottom margin of the list container when no now playing section is used.
     */
    private void adjustListContainerMargin() {
        try {
            LinearLayout lfc = findViewById(R.id.listfragmentcontainer);
            RelativeLayout.LayoutParams initialParams = (RelativeLayout.LayoutParams) lfc.getLayoutParams();
            // Assumes the container's params are RelativeLayout params; a cast failure or missing
            // view is caught and logged, leaving the margin unchanged.
            initialParams.bottomMargin = 0;
            lfc.setLayoutParams(initialParams);
        } catch (Exception ex) {
            AppUtils.logError("couldn't find  listfragmentcontainer view? " + ex.getMessage());
        }
    }

    protected void onFabClick(View view) {
        // Bound to the floating button in onCreate; subclasses override it to give the button
        // their own action.
        Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }

    /**
     * Creates a list fragment. Override this in inheriting classes, to create
     * custom fragments that can be displayed by this activity.
     *
     * @return A new list fragment.
     */
    protected StationListFragment createListFragment() {
        return new StationListFragment();
    }

    /**
     * Selects the station and starts playing, also scrolls to selected station in the station list fragment.
     *
     * @param station The station to be selected.
     */
    public void selectStation(Station station) {
        // Expects a non-null station and the listFragment set by initFragments. The order is to
        // select, then start playback, then scroll the list.
        AppUtils.logDebug("Clicked search result: " + station.getName());
        PlayerController.selectStation(station);
        PlayerController.beginPlayingCurrentStation(true);
        listFragment.scrollToStation(station);
    }

    public void addViewAboveListFragment(View view) {

        ViewGroup container = findViewById(R.id.above_list_container);
        // Views are appended in call order to the above_list_container group.
        container.addView(view);
    }

    /*** OVERRIDDEN LIFECYCLE METHODS ***/

    @Override
    public void onBackPressed() {
        // Back first closes an open search; only when no search is open does the activity handle
        // it.
        if (searchView != null && searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar, floating button and fragment containers can
        // be looked up.
        setContentView(R.layout.activity_station_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set up the fab.
        FloatingActionButton fabView = findViewById(R.id.floating_action_button);
        fabView.setOnClickListener(this::onFabClick);
        this.fab = fabView;

        // show back button
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        // The list container id is passed in so initFragments can find a restored fragment there.
        initFragments(R.id.listfragmentcontainer);
        findViewById(R.id.tabs).setVisibility(View.GONE);

        initProgressBar = findViewById(R.id.main_init_fetch_progressbar);
        initProgressBar.setVisibility(View.GONE);

        // Assigned at the end of onCreate; the search handlers that read it can only run once the
        // options menu exists.
        searchOverlayContainer = findViewById(R.id.search_overlay_container);
    }

    /**
     * INITIALIZE MENU BAR
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.alarm_set, menu);
        // Search listeners are attached here, so the search works only after the menu has been
        // created.
        setupSearchView();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement

        /**
         * Search button selected.
         */
        if (id == R.id.action_search) {
            openSearch();
            return true;
        }
        /**
         * Sorting order button selected.
         */
        if (id == R.id.action_change_sorting_order) {
            // set order just the other way around
            SessionManager.toggleSortOrder();
            // is Popularity sort order selected now?
            boolean isPopularitySortOrder = SessionManager.getSortOrder() == SessionManager.SortOrder.Popularity;
            item.setIcon((isPopularitySortOrder) ? R.drawable.staricon_sorted : R.drawable.staricon_unsorted);
            String toastText = getString((isPopularitySortOrder) ? R.string.populariteye_gore_siralama : R.string.alfabetik_siralama);
            // A single Toast is reused, so repeated taps replace its text instead of stacking new
            // toasts; it is positioned once, when first created.
            if (toast != null) {
                toast.setText(toastText);
            } else {
                AppUtils.positionToast(toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT));
            }
            toast.show();
            return true;
        }
        // The toolbar home arrow finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else{
            return super.onOptionsItemSelected(item);
        }
    }
}
