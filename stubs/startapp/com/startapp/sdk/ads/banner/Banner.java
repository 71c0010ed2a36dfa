package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view, which no package registry serves: an empty view that
 * layouts inflate; loadAd shows no ad.
 */
public class Banner extends View {
    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the real banner requests and shows an ad.
     */
    public void loadAd() {
    }
}
