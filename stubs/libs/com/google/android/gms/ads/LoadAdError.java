// Stand-in for the Google Mobile Ads SDK class of this name (the registry serves no usable version): ads never load.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
        super(code, message, domain);
    }
}
