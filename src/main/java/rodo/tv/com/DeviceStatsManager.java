/*
 * Posts a JSON description of the device to the auth_device URL that ConfigManager stored. The
 * description holds an id, the model, OS and app versions, a device type and a fingerprint made of
 * the model plus the serial. Identifiers are computed once, in the constructor. scheduleHeartbeat
 * starts a main-thread loop that first calls sendHeartbeat after 5 seconds and then every 6 hours.
 * On each tick, sendHeartbeat checks the time of the last success recorded in app_prefs before
 * sending.
 */
package rodo.tv.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Sends device identification data to the auth_device URL from ConfigManager,
 * at most once every 24 hours.
 */
public class DeviceStatsManager {

    private static final String TAG = "DeviceStatsManager";
    /**
     * 6 hours in milliseconds: 6 * 60 * 60 = 21,600 as an int, times 1000L gives the long value
     * 21,600,000.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 6 * 60 * 60 * 1000L;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the minimum gap required after a successful heartbeat.
     */
    private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000L;
    private static final long INITIAL_DELAY_MS = 5_000L;

    private final Context   context;
    private final OkHttpClient client;
    private final Handler   handler;
    private String deviceId;
    private String deviceFingerprint;

    public DeviceStatsManager(Context context) {
        this.context = context.getApplicationContext();
        this.client  = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
        // Bound to the main looper, so scheduled ticks run on the main thread. sendHeartbeat only
        // enqueues the request, so the network I/O runs on OkHttp's own threads.
        this.handler = new Handler(Looper.getMainLooper());
        initIdentifiers();
    }

    private void initIdentifiers() {
        deviceId    = resolveDeviceId();
        deviceFingerprint = buildFingerprint();
    }

    /**
     * Prefers ANDROID_ID. When it is null or empty, a random UUID is generated once and kept in
     * app_prefs, so later runs reuse the same id.
     */
    private String resolveDeviceId() {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            return androidId;
        }
        SharedPreferences sp = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        String fallback = sp.getString("fallback_device_uuid", null);
        if (fallback == null) {
            fallback = UUID.randomUUID().toString();
            sp.edit().putString("fallback_device_uuid", fallback).apply();
        }
        return fallback;
    }

    private String buildFingerprint() {
        String serial = Build.SERIAL;
        // A null or empty serial is replaced with "unknown", so the fingerprint has the form
        // model|serial in every case.
        if (serial == null || serial.isEmpty()) serial = "unknown";
        return Build.MODEL + "|" + serial;
    }

    public void sendHeartbeat() {
        String authDevice = ConfigManager.getAuthDevice(context);
        // Returns without sending when no config has been fetched yet; the next scheduled tick
        // tries again.
        if (authDevice == null || authDevice.isEmpty()) {
            Log.w(TAG, "Auth URL not available yet, skipping heartbeat");
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

        long lastSent = sp.getLong("last_heartbeat_time", 0L);
        long now = System.currentTimeMillis();
        // A lastSent of 0 means nothing has been sent, so the check passes and the request goes
        // out. Otherwise calls are skipped until 24 hours have passed; for example, a success
        // recorded at 10:00 blocks every call before 10:00 the next day.
        if (lastSent > 0 && (now - lastSent) < ONE_DAY_MS) {
            Log.i(TAG, "Heartbeat skipped – last sent less than 24h ago");
            return;
        }

        try {
            JSONObject body = new JSONObject();
            body.put("device_id",          deviceId);
            body.put("device_name",        Build.MANUFACTURER + " " + Build.MODEL);
            body.put("device_model",       Build.MODEL);
            body.put("device_type",        getDeviceType());
            body.put("os_name",            "android");
            body.put("os_version",         Build.VERSION.RELEASE);
            body.put("app_version",        getAppVersion());
            body.put("app_build",          getAppBuild());
            body.put("device_fingerprint", deviceFingerprint);

            Request request = new Request.Builder()
                    .url(authDevice)
                    .header("Content-Type", "application/json")
                    .post(RequestBody.create(body.toString(),
                            MediaType.parse("application/json")))
                    .build();

            // The timestamp and device_init_done are written only on a 2xx response. A failure or
            // an error code leaves the window open, so a later tick sends again.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "Heartbeat failed", e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (response.isSuccessful()) {
                            Log.i(TAG, "Heartbeat success");
                            sp.edit()
                                    .putLong("last_heartbeat_time", System.currentTimeMillis())
                                    .putBoolean("device_init_done", true)
                                    .apply();
                        } else {
                            Log.w(TAG, "Heartbeat response: " + response.code());
                        }
                    } finally {
                        // Closed in finally, so the connection is released on both branches.
                        response.close();
                    }
                }
            });
        } catch (Exception e) {
            // Catches the checked JSONException from put and also a rejected authDevice URL from
            // Request.Builder, and logs it instead of throwing to the caller.
            Log.e(TAG, "Heartbeat error", e);
        }
    }

    /**
     * Call this once: each call starts another loop that reposts itself, with its own schedule,
     * and nothing in this class removes it.
     */
    public void scheduleHeartbeat() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                sendHeartbeat();
                handler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
            }
        }, INITIAL_DELAY_MS);
    }

    private String getDeviceType() {
        PackageManager pm = context.getPackageManager();
        // Devices with the leanback feature report tv. Otherwise the screen size class decides:
        // large and above gives tablet, smaller gives phone.
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return "tv";
        int size = context.getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
        return (size >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE) ? "tablet" : "phone";
    }

    private String getAppVersion() {
        // Any lookup failure yields "unknown" instead of an exception.
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) { return "unknown"; }
    }

    private int getAppBuild() {
        // Any lookup failure yields 0 instead of an exception.
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) { return 0; }
    }
}
