package app.sdk;

import com.google.android.gms.common.annotation.KeepForSdk;

/**
 * Empty marker interface kept for the SDK.
 */
@KeepForSdk
public interface SdkKeepMarker {}
