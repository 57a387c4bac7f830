// Stand-in for the Unity Ads SDK (3.x API), which no registry serves. It shows no ad: a loaded
// placement is ready at once, and showing it starts and completes it.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {

    public enum FinishState { ERROR, COMPLETED }

    public enum UnityAdsError { SHOW_ERROR }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<String> READY = new HashSet<>();
    private static IUnityAdsListener listener;
    private static String gameId;

    private UnityAds() {}

    /**
     * Only stores the ID; the context and test mode are ignored, whereas the SDK initializes ads.
     */
    public static void initialize(Context context, String id, boolean testMode) {
        gameId = id;
    }

    public static void setListener(IUnityAdsListener adsListener) {
        listener = adsListener;
    }

    public static synchronized void load(String placementId) {
        READY.add(placementId);
        MAIN.post(() -> {
            if (listener != null) listener.onUnityAdsReady(placementId);
        });
    }

    public static synchronized boolean isReady(String placementId) {
        return READY.contains(placementId);
    }

    /**
     * Displays no ad, unlike the SDK; a ready placement reports start then COMPLETED at once.
     */
    public static void show(Activity activity, String placementId) {
        IUnityAdsListener target = listener;
        boolean ready;
        synchronized (UnityAds.class) {
            ready = READY.remove(placementId);
        }
        MAIN.post(() -> {
            if (target == null) return;
            if (!ready) {
                target.onUnityAdsError(UnityAdsError.SHOW_ERROR, placementId + " is not ready");
                return;
            }
            target.onUnityAdsStart(placementId);
            target.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        });
    }
}
