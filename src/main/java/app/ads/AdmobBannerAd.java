/*
 * Builds, sizes and loads an AdMob banner view inside a caller-supplied container, and resolves
 * banner and interstitial ad unit IDs. Each ID is first looked up as a server-provided value under
 * a one-letter key ("l", "d" or "i"). When that value is null or empty, it falls back to a string
 * resource chosen by the static account owner, which setAccountOwner can change at runtime. setup
 * stores the view in the base class, so pause, resume and release act on that same view and should
 * only be called after setup.
 */
package app.ads;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.manager.DataManager;

import net.bluespiresoftware.aRadioCat.R;

public class AdmobBannerAd extends BannerAd {

	/**
	 * Static, so every instance and getInterstitialAdUnitId share one owner; it starts at the
	 * default and changes only through setAccountOwner.
	 */
	private static AdmobAccountOwner accountOwner = AdmobAccountOwner.getDefault();
	enum AdmobAccountOwner {
		SG(1),
		Plavakula(2),
		Bluespire(3);

		private final int serverCode;

		AdmobAccountOwner(int code) {
			this.serverCode = code;
		}

		public static AdmobAccountOwner getDefault() {
			return Bluespire;
		}

		/**
		 * Linear scan over the constants; an unknown code yields null, which setAccountOwner
		 * treats as invalid.
		 */
		public static AdmobAccountOwner fromServerCode(int code) {
			for (AdmobAccountOwner owner : values()) if (owner.serverCode == code) return owner;
			return null;
		}

		/**
		 * Returns a string resource ID, not the unit ID text; any placement other than List gets
		 * the detail resource.
		 */
		public int getBannerAdUnitId(Placement placement) {
			switch (this) {
				case SG:
					return placement == Placement.List ? R.string.admob_banner_ad_unit_sg_list : R.string.admob_banner_ad_unit_sg_detail;
				case Plavakula:
					return placement == Placement.List ? R.string.admob_banner_ad_unit_pk_list : R.string.admob_banner_ad_unit_pk_detail;
				case Bluespire:
				default:
					return placement == Placement.List ? R.string.admob_banner_ad_unit_bs_list : R.string.admob_banner_ad_unit_bs_detail;
			}
		}

		public int getInterstitialAdUnitId() {
			switch (this) {
				case SG:
					return R.string.admob_interstitial_ad_unit_sg;
				case Plavakula:
					return R.string.admob_interstitial_ad_unit_pk;
				case Bluespire:
				default:
					return R.string.admob_interstitial_ad_unit_bs;
			}
		}
	}

	/**
	 * An unknown code is logged and ignored, so the owner never becomes null; for example, a code
	 * of 4 leaves the current owner in place.
	 */
	public static void setAccountOwner(int serverCode) {
		if (serverCode == accountOwner.serverCode) {
			AppUtils.logDebug("[BannerAdViewAdmob]setAdmobAccountOwner: Admob account owner is already set to "+accountOwner+". Doing nothing.");
			return;
		}

		AdmobAccountOwner newOwner = AdmobAccountOwner.fromServerCode(serverCode);
		if (newOwner != null) {
			AppUtils.logDebug("[BannerAdViewAdmob]setAdmobAccountOwner: Setting new Admob account owner: "+serverCode+" (Previous value: "+accountOwner+")");
			accountOwner = newOwner;
		} else {
			AppUtils.logError("[BannerAdViewAdmob]setAdmobAccountOwner: INVALID ADMOB ACCOUNT OWNER SERVER SETTING VALUE: "+serverCode+" CHECK SERVER SETTINGS! (We just ignored it and kept the previous value: "+accountOwner+")");
		}
	}

	/**
	 * Detail reads the server key "d"; List and any other placement read "l".
	 */
	private String getAdUnitId(Activity context, Placement p) {
		String unitId = null;
		switch (p) {
			case Detail:
				unitId = DataManager.getServerAdUnit("d");
				break;
			default:
			case List:
				unitId = DataManager.getServerAdUnit("l");
				break;
		}

		// Only a null or empty server value triggers the resource fallback, which follows
		// whichever owner is current at call time.
		if (unitId == null || unitId.isEmpty()) {
			unitId = context.getString(accountOwner.getBannerAdUnitId(p));
		}

		return unitId;
	}

	@Override
	public void setup(final Activity context, final Placement placement, ViewGroup placeHolder, ViewGroup.LayoutParams lp) {
		final AdView mAdView = new AdView(context);
		// Stored before any other step so that centerInParent and later pause, resume and release
		// find this view.
		setAdView(mAdView);
		{
			String unitId = getAdUnitId(context, placement);
			mAdView.setAdUnitId(unitId);
			mAdView.setId(R.id.ad_view);

			// Uses an anchored adaptive size computed from the current screen width, so the height
			// depends on the device and orientation.
			AdSize adSize = getAdSize(context);
			mAdView.setAdSize(adSize);

			AppUtils.logDebug("[BannerAdViewAdmob] Setting up Admob banner ad... (O/P:" + accountOwner + "-" + placement + ", Ad unit: " + unitId + ") adSize:" + adSize);
		}

		// The view must be attached before centerInParent, which asserts that the parent is a
		// RelativeLayout and edits the layout params assigned on attach.
		placeHolder.addView(mAdView);
		if (lp != null) {
			mAdView.setLayoutParams(lp);
		} else {
			centerInParent();
		}

		placeHolder.setMinimumHeight(0);

		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				AppUtils.logDebug("[BannerAdViewAdmob] Banner ad (" + placement + ") failed to load: " + loadAdError.getMessage());

				super.onAdFailedToLoad(loadAdError);
			}

			@Override
			public void onAdLoaded() {
				// Code to be executed when an ad finishes loading.
				String networkName = "NOTAVAILABLE";
				// Response info may be null, in which case the logged network name stays
				// "NOTAVAILABLE".
				ResponseInfo adInfo = mAdView.getResponseInfo();
				if (adInfo != null) {
					String networkAdapterClass = adInfo.getMediationAdapterClassName();
					if (networkAdapterClass != null) networkName = networkAdapterClass;
				}

				AppUtils.logDebug("[BannerAdViewAdmob] Banner ad loaded. (P: " + placement + ", Ad unit:" + mAdView.getAdUnitId() + ") Network: " + networkName);

				super.onAdLoaded();
			}
		});

		// Start loading the ad in the background.
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	@Override
	public void onCreate() {
		// don't do anything
	}


	@Override
	public void pause() {
		getAdMobView().pause();
	}

	@Override
	public void resume() {
		getAdMobView().resume();
	}

	@Override
	public void release(Activity context, ViewGroup bannerParent) {
		BaseAdView adView = getAdMobView();
		// The null check lets release run even if setup never ran; the base class then logs
		// instead of removing a view.
		if (adView != null) {
			// The listener is cleared before destroy so that no further load callbacks reach this
			// object.
			adView.setAdListener(null);
			adView.destroy();
		}

		super.release(context, bannerParent);
	}

	private AdView getAdMobView() {
		// The cast holds because setup only ever stores an AdView.
		return (AdView) getAdView();
	}

	public static AdSize getAdSize(Activity context) {
		Display display = context.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		// Converts the pixel width to density-independent units, truncating the result; for
		// example, 1080 px at density 2.75 gives 392.
		int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
	}

	public static String getInterstitialAdUnitId(Activity context) {
		// Same server-first lookup as for banners, using the key "i" and falling back to the
		// current owner's interstitial resource.
		String unitId = DataManager.getServerAdUnit("i");

		if (unitId == null || unitId.isEmpty()) {
			unitId = context.getString(accountOwner.getInterstitialAdUnitId());
		}

		return unitId;
	}
}
