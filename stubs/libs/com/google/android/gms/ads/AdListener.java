// Stand-in for the Google Mobile Ads SDK class of this name (the registry serves no usable version): ads never load.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdLoaded() {
    }
}
