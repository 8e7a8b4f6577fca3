package com.lorlalor.radyokulesi.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorlalor.radyokulesi.AppUtils;

import net.bluespiresoftware.aRadioCat.R;

public class CategoryTabLayout extends TabLayout {

	/**
	 * This is required for locking (disabling) this TabLayout while things are happening.
	 */
	public boolean interceptTouches = false;

	public CategoryTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupTabs();
	}

	public CategoryTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupTabs();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true here claims the whole gesture before any child sees it.
		return interceptTouches || super.onInterceptTouchEvent(ev);
	}

	private void scrollToEdge() {
		// In right-to-left layouts, the end of the tab strip is on the left.
		boolean is_rtl = AppUtils.isRtl(getContext());
		int direction = is_rtl ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
		fullScroll(direction);
	}

	/**
	 * Warning: This is just a tint for devices below API 23!
	 *
	 * @param textview The text view.
	 * @param color    Color in integer.
	 */
	private void tintCompoundDrawables(TextView textview, int color) {
		// From API 23 on, the tint list set in createTab does the tinting instead.
		if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
			for (Drawable drawable : textview.getCompoundDrawables()) {
				if (drawable != null) {
					drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * A titleRes of 0 means titleString is used instead. The tag is how findTabByTag and
	 * getTabIconRes identify this tab later.
	 */
	private TabLayout.Tab createTab(int titleRes, CharSequence titleString, int leftCompoundDrawableRes, int rightCompoundDrawableRes, int tag) {
		Tab tab = newTab().setTag(tag);
		LinearLayout tabWithIcon =
				(LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.tab_with_icon_on_left,
						null);
		TextView tabTextView = tabWithIcon.findViewById(R.id.tab_textview);

		// Set the title.
		if (titleRes != 0) {
			tabTextView.setText(titleRes);
		} else {
			tabTextView.setText(titleString);
		}

		// Set the Icons
		try {
			tabTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(leftCompoundDrawableRes, 0,
					rightCompoundDrawableRes, 0);
			tabTextView.setCompoundDrawablePadding(AppUtils.dpToPxInt(getContext(), 7));
		} catch (Resources.NotFoundException e) {
			AppUtils.logError("Exception while setting tab icons. (" + e.getMessage() + ") This used to be a crash! Now will get " +
					"reported as a non-fatal exception. (I have no idea how this tab looks after this)");
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		// Now, it's time to add!
		tab.setCustomView(tabWithIcon);

		// Set the tint of compound drawables, too.
		if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
			TextViewCompat.setCompoundDrawableTintList(tabTextView,
					getContext().getColorStateList(R.color.tab_text_color));
		} else {
			// We need to mutate our new compound drawables. Or it'll tint other drawables too.
			Drawable[] drawables = tabTextView.getCompoundDrawables();
			for (Drawable drawable : drawables) {
				if (drawable != null) {
					drawable.mutate();
				}
			}
		}
		return tab;
	}

	/**
	 * @param tag                         The tag of the tab to change icon.
	 * @param rightCompoundDrawableResIcn The icon resource for the right side of the tab.
	 */
	private void setTabIcon(int tag, int rightCompoundDrawableResIcn) {
		TabLayout.Tab tab = findTabByTag(tag);
		if (tab != null) {
			try {
				// A missing custom view or textview ends in a NullPointerException, which is
				// caught and only logged.
				TextView tab_textview = tab.getCustomView().findViewById(R.id.tab_textview);
				int left_icon_res = getTabIconRes(tag);
				// A 0 for either side removes that drawable. The left icon is looked up from the
				// tag again, so only the right one changes.
				tab_textview.setCompoundDrawablesRelativeWithIntrinsicBounds(left_icon_res, 0,
						rightCompoundDrawableResIcn, 0);
				if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
					// Below API 23, we need to mutate our new compound drawables. Or it'll tint other drawables too.
					Drawable[] drawables = tab_textview.getCompoundDrawables();
					for (Drawable drawable : drawables) {
						if (drawable != null) {
							drawable.mutate();
						}
					}
					// New drawables start untinted, so the tint is reapplied with tab.isSelected() passed
					// as the selected flag.
					updateTabTextColor(tab, tab.isSelected());
				}
			} catch (NullPointerException e) {
				AppUtils.logError("Error while getting tab textview!");
			}
		}
	}

	private void applyTabIconState(int tag, CategoryTabLayout.IconState iconState) {
		int icon_res = 0;
		switch (iconState) {
			case Arrow:
				// Same value setupTabs gives the two tabs that start with a right-side icon.
				icon_res = R.drawable.ic_tab_dropdown_arrow;
				break;
			case Cancel_X:
				icon_res = R.drawable.ic_tab_cancel;
				break;
			// icon_res stays 0, which removes the right-side icon.
			case None:
			default:
				break;
		}

		setTabIcon(tag, icon_res);
	}

	/**
	 * Runs from both constructors, so all four tabs exist before any caller can look one up by
	 * tag.
	 */
	private void setupTabs() {
		AppUtils.logVerbose("Setting up categoryTabLayout...");

		removeAllTabs();

		// Each tag used here needs a case in getTabIconRes; an unknown tag gets 0, meaning no
		// icon.
		Tab tabAllStations = createTab(R.string.category_title_tum_radyolar, null, getTabIconRes(21995),
				0,
				21995);
		Tab tabFavorites = createTab(R.string.category_title_favorilerim, null, getTabIconRes(21996),
				0,
				21996);
		Tab tabTags = createTab(R.string.category_title_kategoriler, null,
				getTabIconRes(21997),
				R.drawable.ic_tab_dropdown_arrow, 21997);
		Tab tabLocalStations = createTab(R.string.category_title_yerel, null,
				getTabIconRes(21998),
				R.drawable.ic_tab_dropdown_arrow, 21998);

		// Add tabs to TabLayout
		addTab(tabAllStations, false);
		addTab(tabFavorites, false);
		addTab(tabTags, false);
		addTab(tabLocalStations, false);

		// Starts every tab with the unselected tint; this only has an effect below API 23.
		for (int i = 0; i < getTabCount(); i++) {
			Tab tab = getTabAt(i);
			updateTabTextColor(tab, false);
		}
	}

	private int getTabIconRes(int tag) {
		switch (tag) {
			case 21995:
				return R.drawable.ic_tab_all_stations;
			case 21996:
				return R.drawable.ic_tab_favorites;
			case 21997:
				return R.drawable.ic_tab_genres;
			case 21998:
				return R.drawable.ic_tab_provinces;
		}
		return 0;
	}

	public TabLayout.Tab findTabByTag(int tag) {
		int tab_count = getTabCount();
		for (int i = 0; i < tab_count; i++) {
			TabLayout.Tab tab = getTabAt(i);
			// Tabs without an Integer tag never match. Returns null when no tab matches.
			if (tab != null && tab.getTag() instanceof Integer && (int) tab.getTag() == tag) {
				return tab;
			}
		}

		return null;
	}

	public void selectTabByTag(int tag) {
		TabLayout.Tab tab_to_select = findTabByTag(tag);
		// If no tab has the tag, this is only logged and the selection stays unchanged.
		if (tab_to_select != null) {
			AppUtils.logVerbose("Selecting tab: " + tab_to_select.getText());
			tab_to_select.select();
		} else {
			AppUtils.logError("Wanted to select a tab but couldn't found one with tag " + tag);
		}
	}

	/**
	 * Tints the compound drawables of the tab by its selection state, below API 23 only.
	 *
	 * @param tab the tab to change the text color.
	 * @param selected whether tab is selected or not.
	 */
	public void updateTabTextColor(TabLayout.Tab tab, boolean selected) {
		if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
			try {
				TextView text_view = tab.getCustomView().findViewById(R.id.tab_textview);
				int[] selected_state = new int[]{android.R.attr.state_selected};
				// A negated attribute requires that state to be absent, so this matches neither
				// selected nor focused.
				int[] unselected_state = new int[]{-android.R.attr.state_selected, -android.R.attr.state_focused};
				tintCompoundDrawables(text_view, selected ?
						getTabTextColors().getColorForState(selected_state, getTabTextColors().getDefaultColor())
						: getTabTextColors().getColorForState(unselected_state, getTabTextColors().getDefaultColor()));
			} catch (Exception e) {
				AppUtils.logError("Error while getting tab textview!");
			}
		}
	}

	public int getSelectedTabTag() {
		int tab_count = getTabCount();
		for (int i = 0; i < tab_count; i++) {
			TabLayout.Tab tab = getTabAt(i);
			if (tab != null && tab.isSelected() && tab.getTag() instanceof Integer) {
				return (int) tab.getTag();
			}
		}

		// -1 when no tagged tab is selected.
		return -1;
	}

	public void setTabTitleRes(int tag, int titleStringRes, CategoryTabLayout.IconState iconState) {
		setTabTitle(tag, getContext().getString(titleStringRes), iconState);
	}

	/**
	 * Changes title of a category. We can change the state of the icon while we are at this task.
	 *
	 * @param tag               Tag of the tab to change its title.
	 * @param newTitle          The new title.
	 * @param newIconState      The icon state to use in right side of the tab.
	 */
	public void setTabTitle(int tag, CharSequence newTitle, CategoryTabLayout.IconState newIconState) {
		TabLayout.Tab tab = findTabByTag(tag);
		if (tab != null) {
			AppUtils.logInfo("Tab title updated " + tab + " to " + newTitle);
			try {
				TextView tab_text_view = tab.getCustomView().findViewById(R.id.tab_textview);
				tab_text_view.setText(newTitle);
				applyTabIconState(tag, newIconState);

				// Following is just a hack in order to scroll tabs horizontally with minimal distraction
				if (tab.getPosition() == getTabCount() - 1) {
					post(this::scrollToEdge);
				}
			} catch (NullPointerException e) {
				AppUtils.logError("Error while getting tab textview!");
			}
		}
	}

	public enum IconState {
		None, Arrow, Cancel_X
	}
}
