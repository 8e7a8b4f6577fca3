// A stand-in for the nikartm FitButton library, not the library: a LinearLayout with an icon and a text.
package com.github.nikartm.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Layout attributes: android:src (icon), android:tint (icon color), android:text,
 * android:textColor, android:textSize.
 */
public class FitButton extends LinearLayout {

    /**
     * Only these platform attributes are read, unlike the library, which styles the button through
     * its own fb_-prefixed attributes such as fb_text and fb_icon.
     */
    private static final int[] ATTRS = sorted(android.R.attr.src, android.R.attr.tint,
            android.R.attr.text, android.R.attr.textColor, android.R.attr.textSize);

    private final ImageView iconView;
    private final TextView textView;

    public FitButton(Context context) {
        this(context, null);
    }

    public FitButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FitButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "gravity") == null) {
            setGravity(Gravity.CENTER);
        }
        iconView = new ImageView(context);
        textView = new TextView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, 0);
        setIcon(a.getDrawable(index(android.R.attr.src)));
        if (a.hasValue(index(android.R.attr.tint))) {
            setIconColor(a.getColor(index(android.R.attr.tint), 0));
        }
        CharSequence text = a.getText(index(android.R.attr.text));
        textView.setText(text);
        textView.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        ColorStateList textColor = a.getColorStateList(index(android.R.attr.textColor));
        if (textColor != null) textView.setTextColor(textColor);
        if (a.hasValue(index(android.R.attr.textSize))) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(index(android.R.attr.textSize), 0));
        }
        a.recycle();
        if (iconView.getVisibility() == View.VISIBLE && textView.getVisibility() == View.VISIBLE) {
            int gap = Math.round(8 * getResources().getDisplayMetrics().density);
            textView.setPadding(getOrientation() == HORIZONTAL ? gap : 0, getOrientation() == VERTICAL ? gap : 0, 0, 0);
        }
    }

    private static int[] sorted(int... attrs) {
        Arrays.sort(attrs);
        return attrs;
    }

    private static int index(int attr) {
        return Arrays.binarySearch(ATTRS, attr);
    }

    public FitButton setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
        iconView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public FitButton setIconColor(int color) {
        iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return this;
    }
}
