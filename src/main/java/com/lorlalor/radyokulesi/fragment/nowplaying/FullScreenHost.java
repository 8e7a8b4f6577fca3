/*
 * Supplies the controller with its window, activity and default state text.
 */
package com.lorlalor.radyokulesi.fragment.nowplaying;

import android.app.Activity;
import android.view.Window;

interface FullScreenHost  {
	Window getWindow();

	CharSequence getStateText();

	Activity getActivity();
}
