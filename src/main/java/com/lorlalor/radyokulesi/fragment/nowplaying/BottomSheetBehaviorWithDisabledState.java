package com.lorlalor.radyokulesi.fragment.nowplaying;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomSheetBehaviorWithDisabledState<V extends View> extends BottomSheetBehavior<V> {
	/**
	 * Starts false and changes only through setInteractionDisabled.
	 */
	private boolean interactionDisabled = false;

	public BottomSheetBehaviorWithDisabledState(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	boolean isInteractionDisabled() {
		return interactionDisabled;
	}

	void setInteractionDisabled(boolean disabled) {
		interactionDisabled = disabled;
	}

	/**
	 * Only ACTION_MOVE is tested against the flag; every other action reaches the base
	 * implementation unchanged.
	 */
	@Override
	public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
		// Move events are swallowed while the flag is false.
		if (!interactionDisabled && event.getAction() == MotionEvent.ACTION_MOVE) {
			return false;
		}

		return super.onInterceptTouchEvent(parent, child, event);
	}
}
