/*
 * Checks the ad settings flow under Robolectric. Each test points nexus.adconfig.url at a config
 * endpoint, either the stub server, a closed port or a fault server from failing. It then starts
 * AdManager, waits until the config is ready, and checks the enabled flag and the detail screen
 * banner. The interstitial tests also check the cooldown timestamp and that the callback given to
 * showExitInterstitial runs every time.
 */
package com.nexus.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;

import com.nexus.hd.ui.DetailActivity;
import com.startapp.sdk.adsbase.StartAppSDK;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AdManagerTest extends AppTestBase {

    /**
     * Opens DetailActivity for a movie item and runs the main looper's queued work. It returns the
     * banner view so a test can read its visibility.
     */
    private static View detailBanner() {
        Intent intent = new Intent().putExtra("extra_item", item("m101", "Steel Horizon", 1));
        DetailActivity a = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a.findViewById(R.id.startapp_detail_banner);
    }

    @Test
    public void mainActivityLoadsTheRemoteConfigAndTheDetailBannerShows() {
        Robolectric.buildActivity(MainActivity.class).setup();
        boolean[] ready = {false};
        AdManager.getInstance().runWhenConfigReady(() -> ready[0] = true);
        waitFor(() -> ready[0]);
        assertTrue(AdManager.getInstance().areAdsEnabled());
        assertEquals(View.VISIBLE, detailBanner().getVisibility());
    }

    @Test
    public void unreachableFailedOrMalformedConfigFallsThroughToReleaseFallbackWithAdsOff() throws Exception {
        // Three failures: nothing listening on port 1, a 500 status with a valid body, and a 200
        // status whose body is not JSON.
        String[] endpoints = {"http://127.0.0.1:1/api/ad-config",
                failing("/api/ad-config", 500, "{\"ads_enabled\":true}") + "/api/ad-config",
                failing("/api/ad-config", 200, "ads on") + "/api/ad-config"};
        for (String endpoint : endpoints) {
            // Nulling the singleton makes each endpoint be read by a new AdManager rather than
            // reuse the config already loaded.
            setField(AdManager.class, null, "instance", null);
            System.setProperty("nexus.adconfig.url", endpoint);
            AdManager ads = startAdManager();
            assertFalse(endpoint, ads.areAdsEnabled());
            boolean[] handedBack = {false};
            // Even with a null activity the callback must run, and waiting on it shows the call
            // completed with ads off.
            ads.showExitInterstitial(null, () -> handedBack[0] = true);
            waitFor(() -> handedBack[0]);
        }
        assertEquals(View.GONE, detailBanner().getVisibility());
    }

    @Test
    public void debuggableBuildFallsBackToAdsOn() {
        // With the debuggable flag set, the same unreachable endpoint yields ads on, in contrast
        // to the release case above.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        System.setProperty("nexus.adconfig.url", "http://127.0.0.1:1/api/ad-config");
        assertTrue(startAdManager().areAdsEnabled());
    }

    @Test
    public void exitInterstitialShowsThenKeepsTheCooldownAndAlwaysHandsBack() throws Exception {
        AdManager ads = startAdManager();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] handedBack = {0};
        ads.showExitInterstitial(activity, () -> handedBack[0]++);
        waitFor(() -> handedBack[0] == 1);
        // Read by reflection. The second call must leave it unchanged, showing that the cooldown
        // kept a second ad from showing while control was still handed back.
        long shownAt = (long) getField(ads, "lastAdShownTimestamp");
        assertTrue(shownAt > 0);
        assertFalse(ads.isCooldownPassed());

        ads.showExitInterstitial(activity, () -> handedBack[0]++);
        waitFor(() -> handedBack[0] == 2);
        assertEquals(shownAt, (long) getField(ads, "lastAdShownTimestamp"));
    }

    @Test
    public void noFillToastsAndHandsBack() throws Exception {
        // cooldown_minutes 0 lets the second call try for an ad at once.
        System.setProperty("nexus.adconfig.url",
                failing("/api/ad-config", 200, "{\"ads_enabled\":true,\"cooldown_minutes\":0}") + "/api/ad-config");
        AdManager ads = startAdManager();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The precached ad is shown; after that the ad network has nothing to fill the next one.
        setField(StartAppSDK.class, null, "appId", null);
        int[] handedBack = {0};
        ads.showExitInterstitial(activity, () -> handedBack[0]++);
        waitFor(() -> handedBack[0] == 1);
        ads.showExitInterstitial(activity, () -> handedBack[0]++);
        waitFor(() -> handedBack[0] == 2);
        // The toast text is how the test sees the no-fill path taken on the second call.
        assertEquals("Start.io Ad Not Ready / No Fill", ShadowToast.getTextOfLatestToast());
    }
}
