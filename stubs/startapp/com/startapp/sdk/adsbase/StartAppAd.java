package com.startapp.sdk.adsbase;

import android.content.Context;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

/**
 * Stand-in for the ad SDK's interstitial, which no package registry serves. It shows no real ad:
 * a load after StartAppSDK.init reports onReceiveAd and makes it ready, a load before init
 * reports onFailedToReceiveAd; a show reports adDisplayed, then adHidden, and uses the ad up.
 */
public class StartAppAd extends Ad {
    public enum AdMode { AUTOMATIC }

    private boolean ready;

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
    }

    /**
     * Reports to the listener before returning; the real SDK loads over the network and calls back
     * later.
     */
    public void loadAd(AdMode mode, AdEventListener listener) {
        ready = StartAppSDK.appId != null;
        errorMessage = ready ? null : "StartAppSDK.init was not called";
        if (ready) {
            listener.onReceiveAd(this);
        } else {
            listener.onFailedToReceiveAd(this);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd(AdDisplayListener listener) {
        ready = false;
        listener.adDisplayed(this);
        listener.adHidden(this);
    }
}
