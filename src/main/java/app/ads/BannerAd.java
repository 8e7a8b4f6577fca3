/*
 * Abstract base for banner ads: a factory maps a server network code to an implementation, and the
 * base holds the single ad view that a subclass creates in setup. release detaches that view from
 * its parent and drops the reference, so the view is gone after release.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorlalor.radyokulesi.AppUtils;

/**
 * Functionality that most banner-type ads seem to have in common
 */
public abstract class BannerAd {

	/**
	 * Code 0 returns null, meaning no banner, so callers must handle null; 1 and every other value
	 * yield an AdMob banner, with unknown values logged first.
	 */
	public static BannerAd create(int serverAdNetworkCode) {
		switch (serverAdNetworkCode) {
			case 0:
				return null;//no banner ad for this type
			case 1:
				return new AdmobBannerAd();
			default:
				AppUtils.logError("UNKNOWN BANNER AD TYPE " + serverAdNetworkCode + ". DEFAULTING TO ADMOB.");
				return new AdmobBannerAd();
		}
	}

	public enum Placement {
		List,
		Detail,
	}
	private View adView;

	public abstract void setup(Activity context, Placement placement, ViewGroup bannerParent, ViewGroup.LayoutParams lp);

	public abstract void onCreate();

	public abstract void pause();

	public abstract void resume();

	public void release(Activity context, ViewGroup bannerParent) {
		// If either the parent or the view is null, nothing is removed and the case is only
		// logged; adView is cleared either way, so a second release just logs.
		if (bannerParent != null && adView != null) {
			bannerParent.removeView(adView);
		} else {
			AppUtils.logError("Something might be wrong with this onScrap call. bannerParent was: " + bannerParent + " AND mAdView was: " + adView);
		}
		adView = null;
	}

	void setAdView(View adView) {
		this.adView = adView;
	}

	public View getAdView() {
		return adView;
	}

	void centerInParent() {
		// Throws unless the view is already attached to a RelativeLayout, because the cast below
		// relies on the params that parent assigned.
		if (adView == null || !(adView.getParent() instanceof RelativeLayout)) {
			throw new AssertionError("BannerAdView.centerInParent shouldn't be called without an adview added to a RelativeLayout parent");
		}
		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adView.getLayoutParams();
		//Center the ad in the parent
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		adView.setLayoutParams(lp);
	}

	public int getPreferredHeight(Context context) {
		// The base always reports 0.
		return 0;
	}
}
