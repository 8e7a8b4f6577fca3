package com.lorlalor.radyokulesi.view.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

/**
 * The library's search view, plus a switch for its dimmed background and access to the first
 * suggestion.
 */
public class RKMaterialSearchView extends MaterialSearchView {

    private ListAdapter suggestionAdapter;

    public RKMaterialSearchView(Context context) {
        super(context);
    }

    public RKMaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RKMaterialSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        suggestionAdapter = adapter;
    }

    public void setTintViewVisible(boolean visible) {
        mTintView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the first item the suggestion adapter holds now, or null when there is none.
     */
    public Object getFirstSuggestionIfExists() {
        if (suggestionAdapter != null && suggestionAdapter.getCount() > 0) {
            return suggestionAdapter.getItem(0);
        }
        return null;
    }
}
