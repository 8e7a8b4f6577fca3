// A stand-in for the miguelcatalan MaterialSearchView library, not the library: a search bar with a suggestion list.
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MaterialSearchView extends FrameLayout {

    /** The dimmed background under the bar; a touch on it closes the search. */
    protected final View mTintView;
    protected final ListView mSuggestionsListView;
    private final EditText mSearchSrcTextView;
    private boolean mIsSearchOpen;
    private OnQueryTextListener mOnQueryChangeListener;
    private SearchViewListener mSearchViewListener;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTintView = new View(context);
        mTintView.setBackgroundColor(0x88000000);
        mTintView.setOnClickListener(v -> closeSearch());
        addView(mTintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.WHITE);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ImageButton backButton = new ImageButton(context);
        backButton.setImageResource(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setOnClickListener(v -> closeSearch());
        bar.addView(backButton);

        mSearchSrcTextView = new EditText(context);
        mSearchSrcTextView.setSingleLine(true);
        mSearchSrcTextView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchSrcTextView.setBackgroundColor(Color.TRANSPARENT);
        mSearchSrcTextView.setTextColor(Color.BLACK);
        mSearchSrcTextView.setOnEditorActionListener((v, actionId, event) -> {
            onSubmitQuery();
            return true;
        });
        mSearchSrcTextView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void afterTextChanged(Editable s) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onQueryChanged(s);
            }
        });
        bar.addView(mSearchSrcTextView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // The clear button stays visible even when the text is empty, unlike the library, which
        // shows it only while there is text.
        ImageButton clearButton = new ImageButton(context);
        clearButton.setImageResource(androidx.appcompat.R.drawable.abc_ic_clear_material);
        clearButton.setBackgroundColor(Color.TRANSPARENT);
        clearButton.setOnClickListener(v -> mSearchSrcTextView.setText(null));
        bar.addView(clearButton);

        // Always shown here, while the library shows the list only when filtering leaves at least
        // one suggestion.
        mSuggestionsListView = new ListView(context);
        column.addView(mSuggestionsListView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setVisibility(View.GONE);
    }

    private void onQueryChanged(CharSequence newText) {
        ListAdapter adapter = mSuggestionsListView.getAdapter();
        if (adapter instanceof Filterable) {
            ((Filterable) adapter).getFilter().filter(newText);
        }
        if (mOnQueryChangeListener != null) {
            mOnQueryChangeListener.onQueryTextChange(newText.toString());
        }
    }

    private void onSubmitQuery() {
        CharSequence query = mSearchSrcTextView.getText();
        // Only the raw length is checked, so a query of spaces is submitted here, whereas the
        // library ignores a query whose trimmed length is zero.
        if (query != null && query.length() > 0) {
            if (mOnQueryChangeListener == null || !mOnQueryChangeListener.onQueryTextSubmit(query.toString())) {
                closeSearch();
            }
        }
    }

    public void setAdapter(ListAdapter adapter) {
        mSuggestionsListView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mSuggestionsListView.setOnItemClickListener(listener);
    }

    public void setHint(CharSequence hint) {
        mSearchSrcTextView.setHint(hint);
    }

    public boolean isSearchOpen() {
        return mIsSearchOpen;
    }

    /**
     * The search bar appears at once with no reveal animation, unlike the library, whose
     * showSearch animates by default.
     */
    public void showSearch() {
        if (isSearchOpen()) return;
        setVisibility(View.VISIBLE);
        mSearchSrcTextView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(mSearchSrcTextView, InputMethodManager.SHOW_IMPLICIT);
        mIsSearchOpen = true;
        if (mSearchViewListener != null) mSearchViewListener.onSearchViewShown();
    }

    public void closeSearch() {
        if (!isSearchOpen()) return;
        mSearchSrcTextView.setText(null);
        mSearchSrcTextView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(mSearchSrcTextView.getWindowToken(), 0);
        setVisibility(View.GONE);
        mIsSearchOpen = false;
        if (mSearchViewListener != null) mSearchViewListener.onSearchViewClosed();
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryChangeListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        mSearchViewListener = listener;
    }

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }
}
