/*
 * Runs the splash screen: after a two-second delay it fetches remote config and loads data, while
 * a network callback tracks connectivity and probes real reachability on a background thread.
 * Those paths set initDone, networkOnline and configLoaded on the UI thread, and tryProceed starts
 * the update check only when all three are true and no update screen is up. The update check
 * either opens UpdateActivity, whose result decides the next step, or moves on to the ad step. The
 * ad step shows an interstitial at most once a minute and otherwise goes to HomeActivity. goHome's
 * navigated flag makes that hand-off happen at most once.
 */
package rodo.tv.com;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity implements IUnityAdsListener{

    /**
     * Runs the delayed config fetch and the one-second wait before an ad is shown; onDestroy
     * removes only the splash runnable from it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private MainLayoutBinding binding;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private Runnable splashRunnable;
    private Intent homeIntent = new Intent();

    // State flags
    private boolean initDone = false;
    private boolean networkOnline = false;
    private boolean configLoaded = false;
    /**
     * Set on the first checkForUpdate call and never cleared, so the update check and the ad step
     * after it run at most once per activity, however often the network comes back.
     */
    private boolean updateChecking = false;
    private boolean updateShowing = false;
    /**
     * Set by goHome before it launches anything; showAdThenProceed, showInterstitial and the ad
     * timeout check it, so a late ad callback cannot start a second navigation.
     */
    private boolean navigated = false;

    // Ad system
    private SharedPreferences prefs;
    /**
     * Set when the SDK reports the interstitial placement loaded; showAdThenProceed reads it to
     * choose between showing now and waiting.
     */
    private boolean interstitialReady = false;
    /**
     * Set once the ad step starts, so onUnityAdsReady knows to show the ad rather than only note
     * that it is ready.
     */
    private boolean waitingForAd = false;
    private Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the last posted timeout so cancelAdTimeout can remove it; each startAdTimeout call
     * replaces it.
     */
    private Runnable adTimeoutRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while building the screen closes the activity instead of leaving a
        // half-initialised splash.
        try {

            binding = MainLayoutBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());

            // Opened before initAds because onUnityAdsStart writes the last-shown time here, and
            // canShowAd reads it across launches.
            prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);

            restoreState(savedInstanceState);
            initAds();
            setupWindow();
        } catch (Exception e) {
            finish();
        }
    }

    private void setupWindow() {
        try {
            Window window = getWindow();

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            int darkColor = 0xFF030303;
            window.setStatusBarColor(darkColor);
            window.setNavigationBarColor(darkColor);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            getWindow().setBackgroundDrawable(new ColorDrawable(darkColor));

            View root = getWindow().getDecorView().getRootView();
            root.setBackgroundColor(darkColor);

            binding.networkStatusView.setVisibility(View.GONE);
            binding.logoView.setVisibility(View.VISIBLE);
            binding.loaderView.setVisibility(View.VISIBLE);

            // Runs once after two seconds. Both the loaded and the failed config paths init
            // DataFetcher, set initDone and start loadConfig, so a config error still lets the
            // splash go on; only the loaded path also sends a heartbeat at once, and both schedule
            // later ones.
            splashRunnable = () -> {
                ConfigManager.fetchConfig(MainActivity.this, new ConfigManager.ConfigListener() {
                    @Override
                    public void onLoaded(String dataUrl, String authUrl, String matchesConfig) {
                        runOnUiThread(() -> {
                            DataFetcher.init(getApplicationContext());
                            initDone = true;
                            loadConfig();

                            DeviceStatsManager statsManager = new DeviceStatsManager(getApplicationContext());
                            statsManager.sendHeartbeat();
                            statsManager.scheduleHeartbeat();
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        runOnUiThread(() -> {
                            DataFetcher.init(getApplicationContext());
                            initDone = true;
                            loadConfig();
                            DeviceStatsManager statsManager = new DeviceStatsManager(getApplicationContext());
                            statsManager.scheduleHeartbeat();
                        });
                    }
                });
            };

            mainHandler.postDelayed(splashRunnable, 2000);

            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // These callbacks arrive off the UI thread, so checkNetwork and onLost hand their view
            // changes back with runOnUiThread.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    checkNetwork();
                }

                @Override
                public void onLost(Network network) {
                    runOnUiThread(() -> {
                        networkOnline = false;
                        showNoInternet();
                    });
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    checkNetwork();
                }
            };

            // From API 24 the callback follows the system default network; on older versions it
            // watches any network with internet capability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } else {
                NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                connectivityManager.registerNetworkCallback(request, networkCallback);
            }

            // Checks the current state once now, because the callback may not fire at all when
            // there is no network, and the offline view must still appear.
            checkNetwork();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Starts the ad SDK with this activity as listener and begins loading the interstitial
     * placement, so it may already be ready when the ad step starts.
     */
    private void initAds() {
        UnityAds.initialize(this, "5995761", false);
        UnityAds.setListener(this);
        UnityAds.load("Interstitial_Android");
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        // Other placements are ignored. If the ad step is already waiting, the pending 15-second
        // timeout is removed and the ad is shown.
        if (placementId.equals("Interstitial_Android")) {
            interstitialReady = true;
            if (waitingForAd) {
                cancelAdTimeout();
                showInterstitial();
            }
        }
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        // Storing the start time makes canShowAd skip ads for the next minute, also in later
        // launches.
        prefs.edit().putLong("last_ad_shown_time", System.currentTimeMillis()).apply();
        cancelAdTimeout();
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        // A finished ad and an ad error both lead home; goHome ignores repeat calls.
        cancelAdTimeout();
        goHome();
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        cancelAdTimeout();
        goHome();
    }

    /**
     * Success and error both set configLoaded, so the gate in tryProceed never waits on a failed
     * load. On success the settings are stored first, and a failure while storing them is ignored.
     */
    private void loadConfig() {
        try {
            DataFetcher.load(getApplicationContext(), new DataFetcher.DataLoadListener() {
                @Override
                public void onSuccess(DataFetcher.DataSnapshot data) {

                    try {
                        AppDataStore.getInstance().setSettings(data.settings);
                    } catch (Exception ignored) {}

                    runOnUiThread(() -> {
                        configLoaded = true;
                        tryProceed();
                    });
                }

                @Override
                public void onError(Exception e) {
                    runOnUiThread(() -> {
                        configLoaded = true;
                        tryProceed();
                    });
                }
            });
        } catch (Exception ignored) {}
    }

    // ── Network Check ────────────────────────────────────────────────────

    private void checkNetwork() {
        // Only an active network that reports internet capability is probed over HTTP; no network,
        // no capabilities or any exception show the offline view at once.
        try {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = (network != null)
                    ? connectivityManager.getNetworkCapabilities(network) : null;

            boolean hasCapability = capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            if (hasCapability) {
                probeInternet();
            } else {
                runOnUiThread(() -> {
                    networkOnline = false;
                    showNoInternet();
                });
            }
        } catch (Exception e) {
            runOnUiThread(() -> {
                networkOnline = false;
                showNoInternet();
            });
        }
    }

    private void markOffline() {
        networkOnline = false;
        showNoInternet();
    }

    private void probeInternet() {
        // The HTTP probe can block for up to about six seconds, so it runs on its own thread and
        // posts the result back to the UI thread.
        new Thread(() -> {
            boolean reachable = isInternetReachable();

            runOnUiThread(() -> {
                // A later probe can set this back to true and call tryProceed again, which is how
                // the splash resumes after the network returns.
                networkOnline = reachable;
                if (reachable) {
                    binding.networkStatusView.setVisibility(View.GONE);
                    binding.logoView.setVisibility(View.VISIBLE);
                    binding.loaderView.setVisibility(View.VISIBLE);
                    tryProceed();
                } else {
                    showNoInternet();
                }
            });
        }).start();
    }

    private void tryProceed() {
        // Every path that sets one of the three readiness flags calls this, so whichever finishes
        // last starts the update check.
        if (initDone && networkOnline && configLoaded && !updateShowing) {
            checkForUpdate();
        }
    }

    // ── Update Check & Ad Flow ───────────────────────────────────────────

    private void checkForUpdate() {
        // Guards against repeated tryProceed calls from network changes.
        if (updateChecking) return;
        updateChecking = true;

        new Thread(() -> {
            try {
                DataFetcher dataFetcher = new DataFetcher(getApplicationContext());
                HashMap<String, Object> updateInfo = dataFetcher.getUpdate();

                if (updateInfo != null) {

                    String currentVersion;
                    try {
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        currentVersion = packageInfo.versionName;
                    } catch (Exception e) {
                        // If the installed version cannot be read, 1.0 is used for the comparison.
                        currentVersion = "1.0";
                    }

                    // A missing version key throws here; the catch below leads to the ad step as
                    // if there were no update.
                    String serverVersion = updateInfo.get("version").toString();

                    boolean hasUpdate = isNewerVersion(currentVersion, serverVersion);

                    // Returning skips the ad step; the update screen's result decides what comes
                    // next.
                    if (hasUpdate) {
                        runOnUiThread(() -> openUpdateScreen(updateInfo));
                        return;
                    }
                }
            } catch (Exception ignored) {}

            // Reached when there is no update info, no newer version, or any error during the
            // check.
            runOnUiThread(() -> {
                if (canShowAd()) {
                    showAdThenProceed();
                } else {
                    goHome();
                }
            });
        }).start();
    }

    /**
     * Allows an ad when none was ever recorded or at least 60 seconds have passed. With an ad
     * shown at 10,000 ms and now at 69,999 the gap is 59,999, so no ad; at 70,000 the gap is
     * 60,000 and one is allowed.
     */
    private boolean canShowAd() {
        long lastShown = prefs.getLong("last_ad_shown_time", 0);
        if (lastShown == 0) return true;
        return (System.currentTimeMillis() - lastShown) >= 60_000;
    }

    private void showAdThenProceed() {
        // Does nothing once goHome has run.
        if (navigated) return;

        waitingForAd = true;

        // A loaded placement is shown now; otherwise a 15-second timeout is posted, and
        // onUnityAdsReady may show the ad before it fires.
        if (interstitialReady) {
            cancelAdTimeout();
            showInterstitial();
        } else {
            startAdTimeout();
            // Wait for onUnityAdsReady or the timeout
        }
    }

    private void showInterstitial() {
        // Waits one second, then checks navigated and the SDK's readiness again, as either may
        // have changed; if the ad cannot be shown it goes home instead.
        mainHandler.postDelayed(() -> {
            if (!navigated && UnityAds.isReady("Interstitial_Android")) {
                UnityAds.show(this, "Interstitial_Android");
            } else {
                goHome();
            }
        }, 1000);
    }

    private void startAdTimeout() {
        // Fires after 15 seconds when no ad became ready or started, and goes home unless
        // navigation already happened.
        adTimeoutRunnable = () -> {
            if (!navigated) {
                goHome();
            }
        };
        timeoutHandler.postDelayed(adTimeoutRunnable, 15000);
    }

    private void cancelAdTimeout() {
        // Does nothing before the first timeout has been posted.
        if (adTimeoutRunnable != null) {
            timeoutHandler.removeCallbacks(adTimeoutRunnable);
        }
    }

    // ── Navigation ───────────────────────────────────────────────────────

    private void openUpdateScreen(HashMap<String, Object> update) {
        try {
            // Set before launching so tryProceed does nothing while the screen is up. A missing
            // key throws before the launch, and the flow goes on to the ad or home step.
            updateShowing = true;
            Intent intent = new Intent(this, UpdateActivity.class);
            intent.putExtra("title",      update.get("title").toString());
            intent.putExtra("message",    update.get("message").toString());
            intent.putExtra("version",    update.get("version").toString());
            intent.putExtra("image_url",  update.get("image_url").toString());
            intent.putExtra("update_url", update.get("update_url").toString());
            // The update is always sent as mandatory, so UpdateActivity consumes the back key.
            intent.putExtra("mandatory",  true);
            // Request code 1001 is the one matched in onActivityResult.
            startActivityForResult(intent, 1001);
            overridePendingTransition(R.anim.fade_in_soft, R.anim.fade_out_soft);
        } catch (Exception e) {
            updateShowing = false;
            if (canShowAd()) showAdThenProceed(); else goHome();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            try {
                updateShowing = false;
                // RESULT_OK comes from the update button and closes the splash. Any other result
                // goes on to the ad or home step, as the update check runs only once.
                if (resultCode == RESULT_OK) {
                    finish();
                } else if (canShowAd()) {
                    showAdThenProceed();
                } else {
                    goHome();
                }
            } catch (Exception ignored) {}
        }
    }

    private void goHome() {
        // Only the first call navigates. The flag is set before the finishing check, so a call
        // made while the activity is finishing also blocks every later one.
        if (navigated) return;
        navigated = true;
        try {
            if (isFinishing() || isDestroyed()) return;
            // homeIntent is a field reused here; only its target class is set.
            homeIntent.setClass(getApplicationContext(), HomeActivity.class);
            startActivity(homeIntent);
            overridePendingTransition(R.anim.fade_in_soft, R.anim.fade_out_soft);
            finish();
        } catch (Exception ignored) {}
    }

    // ── No Internet ──────────────────────────────────────────────────────

    private void showNoInternet() {
        try {
            binding.networkStatusView.setVisibility(View.VISIBLE);
            binding.logoView.setVisibility(View.GONE);
            binding.loaderView.setVisibility(View.GONE);
        } catch (Exception ignored) {}
    }

    /**
     * Returns true for any response code from 200 to 399 within three-second connect and read
     * timeouts. Redirects are not followed, so a 3xx reply still counts as reachable, and any
     * exception counts as unreachable.
     */
    private boolean isInternetReachable() {
        java.net.HttpURLConnection conn = null;
        try {
            conn = (java.net.HttpURLConnection)
                    new java.net.URL("http://clients3.google.com/generate_204").openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(false);
            int code = conn.getResponseCode();
            return (code >= 200 && code < 400);
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Strips every character except digits and dots, then compares dotted parts left to right,
     * padding the shorter version with zeros. For 1.2.3-beta against 1.3, current becomes 1.2.3;
     * the first parts are equal, then 3 > 2 gives true. 1.2 against 1.2.0 is equal and gives
     * false.
     */
    private boolean isNewerVersion(String current, String server) {
        try {

            current = current.replaceAll("[^0-9.]", "");
            server  = server.replaceAll("[^0-9.]", "");

            String[] cur = current.split("\\.");
            String[] srv = server.split("\\.");

            int length = Math.max(cur.length, srv.length);

            for (int i = 0; i < length; i++) {

                int c = (i < cur.length) ? Integer.parseInt(cur[i]) : 0;
                int s = (i < srv.length) ? Integer.parseInt(srv[i]) : 0;

                if (s > c) {
                    return true;
                } else if (s < c) {
                    return false;
                }
            }

        } catch (Exception ignored) {}

        // Equal versions and any parse failure, such as an empty part left after stripping, give
        // false, so no update is shown.
        return false;
    }

    // ── Lifecycle ────────────────────────────────────────────────────────

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (connectivityManager != null && networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception ignored) {}
        // Removing the splash runnable keeps the config fetch from starting after the screen is
        // gone, and removing the ad timeout keeps it from calling goHome.
        mainHandler.removeCallbacks(splashRunnable);
        cancelAdTimeout();
    }

    private void restoreState(Bundle savedInstanceState) {
    }
}
