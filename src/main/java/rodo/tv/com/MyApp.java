/*
 * Sets up process-wide networking and watches for a VPN. At startup it makes every URI select no
 * proxy, binds the process to a network that has internet and no VPN transport, and rebinds as
 * matching networks appear or change. It tracks the resumed activity. When an activity resumes, a
 * network callback sees a VPN, or a 200 ms poll finds that the active network uses one,
 * showNoVpnScreen replaces the task with NoVpnActivity. vpnWarningShown is set the first time and
 * never cleared, so that screen is launched at most once per process.
 */
package rodo.tv.com;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

public class MyApp extends Application {

    private static Context appContext;
    private Handler handler;
    /**
     * The activity most recently resumed, cleared when it is destroyed; showNoVpnScreen launches
     * from it and does nothing while it is null.
     */
    private Activity currentActivity;
    private boolean vpnWarningShown = false;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The network the process is bound to, or null after it is lost; both the initial bind and the
     * network callback read and replace it.
     */
    private Network directNetwork;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        SecureConfig.initialize(this);
        // Every URI gets a direct connection, so connections that use the default ProxySelector
        // ignore any configured proxy.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(Proxy.NO_PROXY);
            }
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}
        });
        handler = new Handler(Looper.getMainLooper());
        bindToDirectNetwork();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(@NonNull Activity activity) {}
            // Each resumed activity other than the warning screen triggers a check of the active
            // network.
            @Override public void onActivityResumed(@NonNull Activity activity) {
                currentActivity = activity;
                if (!(activity instanceof NoVpnActivity)) {
                    if (!isDirectNetworkActive()) {
                        showNoVpnScreen();
                    }
                }
            }
            @Override public void onActivityPaused(@NonNull Activity activity) {}
            @Override public void onActivityStopped(@NonNull Activity activity) {}
            @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                if (currentActivity == activity) currentActivity = null;
            }
        });
        watchNetworks();
        startVpnWatchdog();
    }
    /**
     * Picks the first network, in the order getAllNetworks returns them, that lacks VPN transport
     * and has internet capability, and binds the process's sockets to it; if none is found, the
     * process keeps the default routing.
     */
    private void bindToDirectNetwork() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;

        Network[] networks = cm.getAllNetworks();

        for (Network net : networks) {

            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) continue;

            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    directNetwork = net;
                    break;
                }
            }
        }

        if (directNetwork != null) {

            boolean result = cm.bindProcessToNetwork(directNetwork);

            if (!result) {
                Log.w("SECURITY", "Failed to bind to direct network");
            } else {
                Log.d("SECURITY", "Bound to direct network (no VPN)");
            }

        } else {
            Log.w("SECURITY", "No direct network found");
        }
    }

    private void watchNetworks() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(@NonNull Network network) {
                bindNetwork(network);
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities caps) {
                bindNetwork(network);
            }

            // The bound network is gone: the process goes back to the default network until
            // another one is bound.
            @Override
            public void onLost(@NonNull Network network) {
                if (network.equals(directNetwork)) {
                    directNetwork = null;
                    cm.bindProcessToNetwork(null);
                }
            }

            private void bindNetwork(Network network) {

                NetworkCapabilities caps = cm.getNetworkCapabilities(network);

                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    showNoVpnScreen();
                    return;
                }
                // Rebinds only when the network differs from the current one, so repeated
                // capability changes on the same network do not rebind.
                if (directNetwork == null || !network.equals(directNetwork)) {
                    directNetwork = network;
                    cm.bindProcessToNetwork(directNetwork);
                }
            }
        };

        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        // Delivered on the main thread, where the activity callbacks and the watchdog run too.
        cm.registerNetworkCallback(request, networkCallback, handler);
    }

    /**
     * Counts as direct unless a VPN is confirmed. No service, no active network or no capabilities
     * all return true, so the warning fires only when the active network reports VPN transport.
     */
    private boolean isDirectNetworkActive() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return true;
        Network active = cm.getActiveNetwork();
        if (active == null) return true;
        NetworkCapabilities caps = cm.getNetworkCapabilities(active);
        return caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /**
     * Posts a check every 200 ms on the main thread. After the warning is shown the check no
     * longer calls showNoVpnScreen, but the runnable keeps rescheduling itself.
     */
    private void startVpnWatchdog() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!vpnWarningShown && !isDirectNetworkActive()) {
                    showNoVpnScreen();
                }
                handler.postDelayed(this, 200);
            }
        }, 200);
    }

    private void showNoVpnScreen() {
        if (vpnWarningShown) return;
        if (currentActivity == null) return;
        if (currentActivity instanceof NoVpnActivity) return;
        vpnWarningShown = true;
        Intent intent = new Intent(currentActivity, NoVpnActivity.class);
        // Clearing the task removes the app's other activities in it, so the warning screen is the
        // only one left.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        currentActivity.startActivity(intent);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (handler != null) {
            // Removes the watchdog runnable, which would otherwise repost itself without end.
            handler.removeCallbacksAndMessages(null);
        }

        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) cm.unregisterNetworkCallback(networkCallback);
        }
    }

}
