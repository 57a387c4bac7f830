/*
 * Fetches a small JSON config over HTTP and stores its three values in the app_config
 * SharedPreferences file, where the static getters read them back. fetchConfig is asynchronous:
 * the listener fires on an OkHttp worker thread, not the main thread, with either the three values
 * or an exception. The getters return null until a fetch has succeeded once, and the stored values
 * persist across restarts.
 */
package rodo.tv.com;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ConfigManager {

    public interface ConfigListener {
        void onLoaded(String dataUrl, String authUrl, String matchesConfig);
        void onError(Exception e);
    }

    public static void fetchConfig(Context ctx, ConfigListener listener) {
        // A new client is built for every call, with 10-second connect and read timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(ConfigKeys.CONFIG_URL)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ConfigManager", "Config load failed", e);
                if (listener != null) listener.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closed on this early return; on the success path string() reads the body to its
                // end and closes it.
                if (!response.isSuccessful()) {
                    response.close();
                    if (listener != null) listener.onError(new IOException("HTTP " + response.code()));
                    return;
                }

                try {
                    String json = response.body().string();
                    JSONObject obj = new JSONObject(json);
                    // getString throws JSONException when data_url or auth_device is absent, which
                    // ends in the catch and reaches onError. matches_config is optional and
                    // defaults to an empty string.
                    String data    = obj.getString("data_url");
                    String auth    = obj.getString("auth_device");
                    String matches = obj.optString("matches_config", "");

                    // ✅ تخزين في SharedPreferences
                    ctx.getSharedPreferences("app_config", Context.MODE_PRIVATE)
                            .edit()
                            .putString("data_url", data)
                            .putString("auth_device", auth)
                            .putString("matches_config", matches)
                            .apply();

                    Log.i("ConfigManager", "Config loaded: data=" + data + ", auth=" + auth + ", matches=" + matches);

                    // apply writes to disk asynchronously but updates the in-memory preferences at
                    // once, so a getter called from inside onLoaded already sees the new values.
                    if (listener != null) listener.onLoaded(data, auth, matches);

                } catch (Exception e) {
                    // Any exception from reading, parsing or storing reaches onError here, and so
                    // does one thrown by onLoaded itself.
                    Log.e("ConfigManager", "Config parse error", e);
                    if (listener != null) listener.onError(e);
                }
            }
        });
    }

    /**
     * Returns null when no successful fetch has been stored. DataFetcher.fetch refuses to run in
     * that case.
     */
    public static String getDataUrl(Context ctx) {
        return ctx.getSharedPreferences("app_config", Context.MODE_PRIVATE)
                .getString("data_url", null);
    }

    public static String getAuthDevice(Context ctx) {
        return ctx.getSharedPreferences("app_config", Context.MODE_PRIVATE)
                .getString("auth_device", null);
    }

    public static String getMatchesConfig(Context ctx) {
        return ctx.getSharedPreferences("app_config", Context.MODE_PRIVATE)
                .getString("matches_config", null);
    }
}
