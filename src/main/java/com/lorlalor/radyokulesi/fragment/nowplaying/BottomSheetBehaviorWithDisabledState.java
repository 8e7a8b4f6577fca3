/*
 * A bottom-sheet behavior that does not intercept ACTION_MOVE events until
 * setInteractionEnabled(true) is called, so drags are not taken over by interception while it is
 * disabled. Down, up and other actions still reach the base behavior.
 */
package com.lorlalor.radyokulesi.fragment.nowplaying;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomSheetBehaviorWithDisabledState<V extends View> extends BottomSheetBehavior<V> {
	/**
	 * Starts false and changes only through setInteractionEnabled.
	 */
	private boolean interactionEnabled = false;

	public BottomSheetBehaviorWithDisabledState(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	boolean isInteractionEnabled() {
		return interactionEnabled;
	}

	void setInteractionEnabled(boolean enabled) {
		interactionEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
		// Move events are swallowed while the flag is false.
		if (!interactionEnabled && event.getAction() == MotionEvent.ACTION_MOVE) {
			return false;
		}

		// Non-move actions always go here, and move events go here once the flag is true.
		return super.onInterceptTouchEvent(parent, child, event);
	}
}
