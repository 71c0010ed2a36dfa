/*
 * Loads an ad configuration from a list of HTTP endpoints and uses it to drive the StartApp
 * interstitial SDK. getInstance hands out one shared manager, and init stores the application
 * context before starting fetchRemoteConfig. That method tries the endpoints one OkHttp call at a
 * time and moves to the next on a network failure, a non-success status or unparsable JSON. The
 * first good response, or a fallback chosen by build type once the list runs out, sets adsEnabled,
 * the cooldown and the app ID, posts SDK setup to the main thread and releases the callbacks
 * queued by runWhenConfigReady. Setup preloads one interstitial, which showExitInterstitial shows
 * only after the cooldown since the last show has passed, and the caller's completion runnable
 * runs whether the ad is shown, skipped or fails.
 */
package com.nexus.hd;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Singleton AdManager handling remote ad configuration and the StartApp SDK lifecycle.
 * Ads are controlled by a remote JSON config; debuggable builds fall back to enabled ads
 * when no config endpoint is reachable.
 */
public class AdManager {
    private static final String TAG = "AdManager";

    // Default cooldown of 6 minutes (between ads)
    private static final long DEFAULT_COOLDOWN_MINUTES = 6;
    
    // Default StartApp app ID, also used as the debug fallback
    private static final String OFFICIAL_PUBLISHER_ID = "YOUR_STARTAPP_APP_ID";

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built manager.
     */
    private static volatile AdManager instance;
    private Context appContext;
    /**
     * OkHttp callbacks run on background threads, so SDK setup, toasts and every caller-facing
     * callback are posted through this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by the first init call that has a context, so the remote fetch starts only once per
     * process.
     */
    private boolean initialized = false;
    /**
     * Flips to true only in notifyConfigReady and never back, which decides whether
     * runWhenConfigReady queues or posts.
     */
    private boolean configLoaded = false;
    private boolean adsEnabled = false;
    /**
     * With the default of 6 minutes this is 6 * 60 * 1000 = 360000 ms, and a remote
     * cooldown_minutes value replaces it.
     */
    private long cooldownMillis = DEFAULT_COOLDOWN_MINUTES * 60 * 1000;
    private String startAppAppId = OFFICIAL_PUBLISHER_ID;

    // Callbacks invoked on the main thread once the remote config is known.
    private final List<Runnable> configReadyCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Zero means the first exit always passes the cooldown, because the current time minus 0 is
     * far larger than any configured cooldown.
     */
    private long lastAdShownTimestamp = 0;
    private StartAppAd cachedInterstitial = null;
    /**
     * True while a load is in flight, so repeated precache calls do not start overlapping loads;
     * both load callbacks clear it.
     */
    private boolean isPreloading = false;

    // Remote configuration endpoints, tried in order.
    private static final String[] REMOTE_CONFIG_ENDPOINTS = {
            "http://192.168.11.186:8000/api/ad-config",  // Dev testing IP 1
            "http://192.168.11.181:8000/api/ad-config",  // Dev testing IP 2
            "http://10.0.2.2:8000/api/ad-config"         // Emulator loopback for host localhost
    };

    /**
     * The system property nexus.adconfig.url, when set, is the one endpoint tried in place of
     * REMOTE_CONFIG_ENDPOINTS.
     */
    private static String[] remoteConfigEndpoints() {
        String override = System.getProperty("nexus.adconfig.url");
        // An empty property counts as unset, so the built-in list is used.
        return override != null && !override.isEmpty() ? new String[]{override} : REMOTE_CONFIG_ENDPOINTS;
    }

    /**
     * The 3-second connect and read limits keep a dead endpoint from holding up the move to the
     * next one for long.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build();

    private AdManager() {
        // Private constructor enforcing singleton pattern
    }

    /**
     * Returns whether ads are currently enabled.
     */
    public boolean areAdsEnabled() {
        // Read without the lock; it can turn true once the config arrives and false again if SDK
        // setup throws.
        return adsEnabled;
    }

    /**
     * Registers a callback to run once the remote config has been fetched (or
     * the fallback has been applied). If already loaded, posts to main thread.
     */
    public synchronized void runWhenConfigReady(Runnable action) {
        if (action == null) return;
        if (configLoaded) {
            // Posted rather than run inline, so the action always runs later on the main thread,
            // even when the caller is already on it.
            mainHandler.post(action);
        } else {
            configReadyCallbacks.add(action);
        }
    }

    private synchronized void notifyConfigReady() {
        // Both methods hold the manager's lock, and the flag is set before the queued callbacks
        // are posted, so any later caller posts directly instead of adding to a list that is
        // about to be cleared.
        configLoaded = true;
        for (Runnable cb : configReadyCallbacks) {
            try {
                // Each post is wrapped on its own, so one failing post does not keep the remaining
                // callbacks from being scheduled.
                mainHandler.post(cb);
            } catch (Exception ignored) {}
        }
        configReadyCallbacks.clear();
    }

    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    /**
     * Fetches the remote JSON config asynchronously.
     */
    public synchronized void init(Context context) {
        if (context == null) return;
        // The context is refreshed on every call, even after initialization. The application
        // context is kept so no Activity is held by the singleton.
        this.appContext = context.getApplicationContext();
        if (initialized) return;
        initialized = true;

        Log.d(TAG, "Initializing AdManager: fetching remote config...");
        fetchRemoteConfig(0);
    }

    private void fetchRemoteConfig(int index) {
        String[] endpoints = remoteConfigEndpoints();
        // An index past the end means every endpoint failed; with the three built-in endpoints
        // this happens at index 3.
        if (index >= endpoints.length) {
            boolean isDebuggableBuild = false;
            try {
                if (appContext != null) {
                    // Any exception while reading the flags leaves the build treated as
                    // non-debuggable, so ads stay off.
                    isDebuggableBuild = (appContext.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                }
            } catch (Exception ignored) {}

            if (isDebuggableBuild) {
                Log.i(TAG, "Remote config endpoints unreachable. DEBUG build detected: falling back to ads_enabled = true with Publisher ID " + OFFICIAL_PUBLISHER_ID);
                adsEnabled = true;
                startAppAppId = OFFICIAL_PUBLISHER_ID;
                mainHandler.post(this::setupStartAppSdk);
            } else {
                Log.w(TAG, "All remote config endpoints exhausted. Safe fallback: ads_enabled = false.");
                adsEnabled = false;
            }
            // Runs in both branches, so waiting callbacks are released even when ads remain
            // disabled.
            notifyConfigReady();
            return;
        }

        String urlStr = endpoints[index];
        Request request = new Request.Builder()
                .url(urlStr)
                .header("User-Agent", "NexusHD-Client/1.0")
                .build();

        // The call is asynchronous, and each retry is started from the callback of the previous
        // attempt, so the endpoints are tried strictly one after another.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "Remote config fetch failed at " + urlStr + ": " + e.getMessage() + ". Trying next...");
                fetchRemoteConfig(index + 1);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx status or a missing body takes the else branch and tries the next
                    // endpoint.
                    if (response.isSuccessful() && response.body() != null) {
                        String body = response.body().string();
                        JSONObject json = new JSONObject(body);

                        // Missing keys fall back to ads off, the default cooldown and the default
                        // app ID.
                        adsEnabled = json.optBoolean("ads_enabled", false);
                        long cooldownMin = json.optLong("cooldown_minutes", DEFAULT_COOLDOWN_MINUTES);
                        // For example, cooldown_minutes 2 becomes 2 * 60 * 1000 = 120000 ms.
                        cooldownMillis = cooldownMin * 60 * 1000;
                        startAppAppId = json.optString("startapp_app_id", OFFICIAL_PUBLISHER_ID);

                        Log.i(TAG, "Remote config loaded successfully: ads_enabled=" + adsEnabled 
                                + ", cooldown_minutes=" + cooldownMin 
                                + ", appId=" + startAppAppId);

                        if (adsEnabled) {
                            mainHandler.post(() -> setupStartAppSdk());
                        }
                        notifyConfigReady();
                    } else {
                        Log.w(TAG, "Remote config returned HTTP status: " + response.code() + ". Trying next endpoint...");
                        fetchRemoteConfig(index + 1);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse remote config JSON. Trying next endpoint: " + e.getMessage());
                    fetchRemoteConfig(index + 1);
                } finally {
                    // Runs on every path, including the retry branches, so each response is closed
                    // exactly once.
                    response.close();
                }
            }
        });
    }

    /**
     * Reached only through posts to the main handler, after adsEnabled and startAppAppId have been
     * set.
     */
    private void setupStartAppSdk() {
        try {
            if (appContext == null) return;
            
            StartAppSDK.init(appContext, startAppAppId, false);
            StartAppSDK.enableReturnAds(false);
            StartAppAd.disableSplash();

            // Live ads, test ads disabled.
            StartAppSDK.setTestAdsEnabled(false);
            Log.i(TAG, "StartApp live commercial ads active (App ID: " + startAppAppId + ").");

            Log.i(TAG, "StartApp SDK initialized successfully. Preloading first interstitial...");
            
            // Start pre-caching interstitial so it is ready instantly on exit.
            precacheInterstitial();
        } catch (Throwable t) {
            Log.e(TAG, "Error initializing StartApp SDK: " + t.getMessage(), t);
            // Turning ads off here makes later showExitInterstitial calls complete at once and
            // makes precacheInterstitial do nothing.
            adsEnabled = false; // Graceful safety fallback
        }
    }

    public synchronized void precacheInterstitial() {
        if (!adsEnabled || appContext == null) return;
        // A second call while a load is pending returns without replacing the ad being loaded.
        if (isPreloading) return;

        isPreloading = true;
        // Each new load replaces the cached ad object, so the previously shown one is dropped.
        cachedInterstitial = new StartAppAd(appContext);
        cachedInterstitial.loadAd(StartAppAd.AdMode.AUTOMATIC, new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                isPreloading = false;
                Log.d(TAG, "Interstitial pre-cached and ready for player exit.");
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                isPreloading = false;
                Log.w(TAG, "Failed to pre-cache interstitial: " + (ad != null ? ad.getErrorMessage() : "null"));
            }
        });
    }

    /**
     * Example: with a 360000 ms cooldown and a show at time T, a check at T + 300000 gives 300000,
     * which is below the cooldown, so it returns false.
     */
    public boolean isCooldownPassed() {
        long elapsed = System.currentTimeMillis() - lastAdShownTimestamp;
        return elapsed >= cooldownMillis;
    }

    /**
     * Shows the pre-cached exit interstitial if ads are enabled, the cooldown has passed
     * and an ad is ready. Otherwise onComplete runs right away. onComplete is always
     * posted to the main thread.
     */
    public void showExitInterstitial(final Activity activity, final Runnable onComplete) {
        // Completion is always posted rather than run inline, and a null onComplete is simply
        // skipped.
        final Runnable safeOnComplete = () -> {
            if (onComplete != null) {
                mainHandler.post(onComplete);
            }
        };

        if (!adsEnabled) {
            Log.d(TAG, "Exit ad bypassed: ads_enabled is false.");
            safeOnComplete.run();
            return;
        }

        if (!isCooldownPassed()) {
            // Integer division truncates, so 59999 ms left is logged as 59s.
            long remainingSec = (cooldownMillis - (System.currentTimeMillis() - lastAdShownTimestamp)) / 1000;
            Log.d(TAG, "Cooldown active (" + remainingSec + "s left)");
            safeOnComplete.run();
            return;
        }

        // When no ad is ready, the caller continues at once and a new load is started for the next
        // exit.
        if (cachedInterstitial == null || !cachedInterstitial.isReady()) {
            Log.d(TAG, "Exit ad bypassed: cached interstitial is not ready / no fill.");
            // The activity is preferred for the toast, with the application context used when no
            // activity is given.
            Context debugContext = activity != null ? activity : appContext;
            if (debugContext != null) {
                mainHandler.post(() -> Toast.makeText(debugContext, "Start.io Ad Not Ready / No Fill", Toast.LENGTH_SHORT).show());
            }
            safeOnComplete.run();
            // Attempt to cache for the next one
            precacheInterstitial();
            return;
        }

        // The flag lets completion and the next preload run at most once, even if adHidden and
        // adNotDisplayed both fire or showAd throws after a callback.
        final AtomicBoolean finished = new AtomicBoolean(false);
        final Runnable completeSafelyOnce = () -> {
            if (finished.compareAndSet(false, true)) {
                safeOnComplete.run();
                precacheInterstitial(); // trigger next cache!
            }
        };

        try {
            // The time is recorded before showAd, so the cooldown also starts when the ad then
            // fails to display.
            lastAdShownTimestamp = System.currentTimeMillis(); // record show start
            Log.d(TAG, "Exit interstitial ad ready, presenting to user...");

            cachedInterstitial.showAd(new AdDisplayListener() {
                @Override
                public void adHidden(Ad ad) {
                    Log.d(TAG, "Exit interstitial ad closed by user.");
                    completeSafelyOnce.run();
                }

                @Override
                public void adDisplayed(Ad ad) {
                    Log.d(TAG, "Exit interstitial ad presented on screen.");
                }

                @Override
                public void adClicked(Ad ad) {
                    Log.d(TAG, "Exit interstitial ad clicked.");
                }

                @Override
                public void adNotDisplayed(Ad ad) {
                    Log.w(TAG, "Exit interstitial ad failed to display.");
                    Context debugContext = activity != null ? activity : appContext;
                    if (debugContext != null) mainHandler.post(() -> Toast.makeText(debugContext, "Start.io Ad Not Ready / No Fill", Toast.LENGTH_SHORT).show());
                    // A display failure still lets the caller continue and starts a new preload
                    // through the once-only wrapper.
                    completeSafelyOnce.run();
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "Error displaying exit interstitial: " + t.getMessage(), t);
            // A throw from showAd is handled the same way as a display failure.
            completeSafelyOnce.run();
        }
    }
}
