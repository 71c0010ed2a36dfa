package com.startapp.sdk.adsbase;

import android.content.Context;

/**
 * Stand-in for the ad SDK's entry point, which no package registry serves. It talks to no ad
 * server and shows no ads; it only remembers that init ran, which StartAppAd needs to load.
 */
public final class StartAppSDK {
    static volatile String appId;

    private StartAppSDK() {
    }

    public static void init(Context context, String appId, boolean returnAdsEnabled) {
        StartAppSDK.appId = appId;
    }

    public static void enableReturnAds(boolean enabled) {
    }

    /**
     * Ignored here; in the real SDK this turns test ads on.
     */
    public static void setTestAdsEnabled(boolean enabled) {
    }
}
