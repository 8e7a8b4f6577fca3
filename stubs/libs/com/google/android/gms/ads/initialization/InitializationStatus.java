// Stand-in for the Google Mobile Ads SDK interface of this name (the registry serves no usable version): ads never load.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
