/*
 * Genre tag with a localized name that renders itself as an uppercase, space-padded label with a
 * background color. In day mode the color comes from a fixed palette chosen by id; night mode uses
 * one fixed color. The spannable is cached and rebuilt only when the night-mode flag changes.
 */
package com.lorlalor.radyokulesi.model;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;

public class Tag extends BaseModelWithLocalizedName {

	private static final int[] colors = new int[]{
			Color.argb(0xFF, 0xB4, 0xFF, 0xA8),	// Light Green
			Color.argb(0xFF, 0xED, 0xD7, 0xA7), // Light Orange
			Color.argb(0xFF, 0xE1, 0xFF, 0x78), // Lime Green
			Color.argb(0xFF, 0xFF, 0xE0, 0xD1), // Pink
			Color.argb(0xFF, 0xF6, 0xF0, 0xAA), // Light Yellow
			Color.argb(0xFF, 0xD9, 0xDB, 0xC1),
			Color.argb(0xFF, 0xD8, 0xD6, 0xFF), // Light Blue
			Color.argb(0xFF, 0xB2, 0xE8, 0xE1),
			Color.argb(0xFF, 0xBA, 0xD8, 0xF0) // Light Blue 2
	};
	private int count, id;
	private SpannableString cachedColoredSpannable;
	private boolean cachedColoredSpannableIsNightMode;

	/**
	 * Returns the final color to be used depending of night mode and id.
	 */
	private int color(boolean isNightMode) {
		if (isNightMode) {
			return Color.argb(0xFF, 0x63, 0x63, 0x78);
		}
		int[] colors = tagSpannableColorList();
		// The id is taken modulo the nine-entry palette; for example, id 20 gives 20 % 9 = 2, the
		// third color.
		int colorIndex = id % colors.length;
		return colors[colorIndex];
	}

	private static int[] tagSpannableColorList() {
		return Tag.colors;
	}

	SpannableString coloredSpannable(boolean isNightMode) {
		if (cachedColoredSpannable == null || cachedColoredSpannableIsNightMode != isNightMode) {
			// The name must be non-null for toUpperCase, which uses the default locale. Once
			// cached, the label does not follow later name changes unless the mode flips.
			String paddedTagText = " " + getName().toUpperCase() + " ";
			SpannableString tagFormattedSpannable = new SpannableString(paddedTagText);
			// The span covers the padding spaces too, so the color extends one space past the text
			// on each side.
			tagFormattedSpannable.setSpan(new BackgroundColorSpan(color(isNightMode)), 0, paddedTagText.length(), 0);
			cachedColoredSpannable = tagFormattedSpannable;
			cachedColoredSpannableIsNightMode = isNightMode;
		}
		return cachedColoredSpannable;
	}

	public int getCount() {
		return count;
	}

	public int getId() {
		return id;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "Tag: #" + id + " " + name;
	}
}
