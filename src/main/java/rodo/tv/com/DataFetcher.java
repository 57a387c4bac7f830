/*
 * Downloads one JSON document from the data_url that ConfigManager stored and parses it into a
 * DataSnapshot of settings, categories, channels, per-channel server lists and optional update
 * info. load is the entry point. It answers from a static cache when that cache holds channels,
 * retries itself while another fetch is running, or starts a background thread that calls fetch
 * and posts the result to the main looper. The cache and the fetching flag are static and shared
 * by every caller in the process. init is optional; when called first, it supplies the context and
 * client that fetch prefers.
 */
package rodo.tv.com;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DataFetcher - Loads all app data (settings, categories, channels, servers, update info) with a single request.
 */
public class DataFetcher {

    public interface DataLoadListener {
        void onSuccess(DataSnapshot data);
        void onError(Exception e);
    }

    /**
     * Every collection starts empty, so sections missing from the JSON leave empty lists or maps
     * rather than null. The exception is update, which stays null when there is no update object.
     */
    public static class DataSnapshot {
        public HashMap<String, String> settings = new HashMap<>();
        public List<HashMap<String, Object>> categories = new ArrayList<>();
        public List<HashMap<String, Object>> channels = new ArrayList<>();
        public Map<Integer, List<HashMap<String, Object>>> servers = new HashMap<>();
        public HashMap<String, Object> update = null;
        public long timestamp;

        public boolean isChannelsEmpty() {
            return channels.isEmpty();
        }
    }

    /**
     * Set by init. When present, fetch uses them in place of the per-instance client and context.
     */
    private static OkHttpClient sharedClient;
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        sharedClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
    }

    private final OkHttpClient client;
    private final Context context;
    /**
     * Volatile so that writes from the worker thread are seen by later load calls. fetching is
     * true while a fetch is in flight, and cachedResult is the last successful snapshot.
     */
    private static volatile boolean fetching = false;
    private static volatile DataSnapshot cachedResult = null;

    public DataFetcher(Context context) {
        this.context = context.getApplicationContext();
        this.client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
    }

    /**
     * A blocking network call, so it must not run on the main thread; load runs it on its own
     * thread. It throws IOException before making any request when ConfigManager has no data_url
     * yet.
     */
    public DataSnapshot fetch() throws IOException {
        OkHttpClient clientToUse = (sharedClient != null) ? sharedClient : client;
        Context ctx = (appContext != null) ? appContext : context;
        String url = ConfigManager.getDataUrl(ctx);
        if (url == null || url.isEmpty()) {
            throw new IOException("Data URL not available yet.");
        }
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // try-with-resources closes the response on every path, including each exception thrown
        // below.
        try (Response response = clientToUse.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }

            String jsonString = response.body().string();
            if (jsonString == null || jsonString.isEmpty()) {
                throw new IOException("Empty response");
            }

            DataSnapshot snapshot = new DataSnapshot();

            // A JSONException from a missing required key or a value of the wrong type aborts the
            // whole parse and is rethrown as IOException. One bad entry therefore yields no
            // snapshot at all.
            try {
                JSONObject root = new JSONObject(jsonString);

                // 1. Settings
                JSONObject settingsObj = root.optJSONObject("settings");
                if (settingsObj != null) {
                    // Both keys are stored only when a settings object exists, each defaulting to
                    // an empty string.
                    snapshot.settings.put("privacy_url", settingsObj.optString("privacy_url", ""));
                    snapshot.settings.put("telegram_url", settingsObj.optString("telegram_url", ""));
                }

                // 2. Categories
                JSONArray categoriesArray = root.optJSONArray("categories");
                if (categoriesArray != null) {
                    for (int i = 0; i < categoriesArray.length(); i++) {
                        JSONObject obj = categoriesArray.getJSONObject(i);
                        HashMap<String, Object> item = new HashMap<>();
                        // id and name are required; sort_order defaults to 0.
                        item.put("id", obj.getInt("id"));
                        item.put("name", obj.getString("name"));
                        item.put("sort_order", obj.optInt("sort_order", 0));
                        snapshot.categories.add(item);
                    }
                }

                // 3. Channels
                JSONArray channelsArray = root.optJSONArray("channels");
                if (channelsArray != null) {
                    for (int i = 0; i < channelsArray.length(); i++) {
                        JSONObject obj = channelsArray.getJSONObject(i);
                        HashMap<String, Object> item = new HashMap<>();
                        // id, name and category_id are required. Missing optional fields become an
                        // empty string, is_active becomes true and sort_order becomes 0.
                        item.put("id", obj.getInt("id"));
                        item.put("name", obj.getString("name"));
                        item.put("category_id", obj.getInt("category_id"));
                        item.put("logo_url", obj.optString("logo_url", ""));
                        item.put("description", obj.optString("description", ""));
                        item.put("is_active", obj.optBoolean("is_active", true));
                        item.put("sort_order", obj.optInt("sort_order", 0));
                        snapshot.channels.add(item);
                    }
                }

                // 4. Servers
                JSONObject serversObj = root.optJSONObject("servers");
                if (serversObj != null) {
                    Iterator<String> keys = serversObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Keys are channel ids as strings, so "12" maps to 12. A non-numeric key
                        // throws NumberFormatException, which is not a JSONException; it leaves
                        // fetch unwrapped and still reaches onError through the catch in load.
                        int channelId = Integer.parseInt(key);
                        JSONArray serverArray = serversObj.getJSONArray(key);
                        List<HashMap<String, Object>> serverList = new ArrayList<>();
                        for (int i = 0; i < serverArray.length(); i++) {
                            JSONObject server = serverArray.getJSONObject(i);
                            HashMap<String, Object> serverItem = new HashMap<>();
                            // id, channel_id, server_name and server_url are required. The other
                            // fields default to empty strings, is_active to true and priority to
                            // 0. The array order is kept as received; nothing here sorts by
                            // priority.
                            serverItem.put("id", server.getInt("id"));
                            serverItem.put("channel_id", server.getInt("channel_id"));
                            serverItem.put("server_name", server.getString("server_name"));
                            serverItem.put("server_url", server.getString("server_url"));
                            serverItem.put("user_agent", server.optString("user_agent", ""));
                            serverItem.put("drm_key", server.optString("drm_key", ""));
                            serverItem.put("cookie", server.optString("cookie", ""));
                            serverItem.put("referer", server.optString("referer", ""));
                            serverItem.put("origin", server.optString("origin", ""));
                            serverItem.put("quality", server.optString("quality", ""));
                            serverItem.put("is_active", server.optBoolean("is_active", true));
                            serverItem.put("priority", server.optInt("priority", 0));
                            serverList.add(serverItem);
                        }
                        snapshot.servers.put(channelId, serverList);
                    }
                }

                // 5. Update info
                JSONObject updateObj = root.optJSONObject("update");
                if (updateObj != null) {
                    snapshot.update = new HashMap<>();
                    // All six fields are required once an update object is present.
                    snapshot.update.put("id", updateObj.getInt("id"));
                    snapshot.update.put("image_url", updateObj.getString("image_url"));
                    snapshot.update.put("title", updateObj.getString("title"));
                    snapshot.update.put("message", updateObj.getString("message"));
                    snapshot.update.put("version", updateObj.getString("version"));
                    snapshot.update.put("update_url", updateObj.getString("update_url"));
                }

                // Falls back to the local clock when the document has no timestamp.
                snapshot.timestamp = root.optLong("timestamp", System.currentTimeMillis());

                return snapshot;

            } catch (JSONException e) {
                throw new IOException("Malformed JSON", e);
            }
        }
    }

    /**
     * Synchronized on the class, so checking the cache, testing fetching and setting it happen as
     * one step between callers. forceRefresh skips the cache, and a cached snapshot with no
     * channels is also treated as absent and refetched.
     */
    public static synchronized void load(Context context, boolean forceRefresh, DataLoadListener listener) {
        if (!forceRefresh && cachedResult != null && !cachedResult.isChannelsEmpty()) {
            // A cache hit calls the listener synchronously on the caller's thread. The fetch path
            // instead posts to the main looper.
            if (listener != null) listener.onSuccess(cachedResult);
            return;
        }

        if (fetching) {
            // Retries every 100 ms while a fetch runs. If that fetch succeeded with channels, the
            // retry is served from the cache; otherwise, or when forceRefresh is set, the retry
            // starts its own fetch. new Handler() binds to the calling thread's looper, so this
            // path needs a thread that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(() -> load(context, forceRefresh, listener), 100);
            return;
        }

        fetching = true;
        new Thread(() -> {
            try {
                DataFetcher fetcher = new DataFetcher(context);
                DataSnapshot data = fetcher.fetch();
                // Only a successful fetch replaces the cache; a failure keeps the previous
                // snapshot.
                cachedResult = data;
                if (listener != null) {
                    new Handler(context.getMainLooper()).post(() -> listener.onSuccess(data));
                }
            } catch (Exception e) {
                if (listener != null) {
                    new Handler(context.getMainLooper()).post(() -> listener.onError(e));
                }
            } finally {
                // Cleared in finally, so a failed fetch does not block later loads. The posted
                // listener call may still be pending when the flag clears.
                fetching = false;
            }
        }).start();
    }

    public static void load(Context context, DataLoadListener listener) {
        load(context, false, listener);
    }

    public static DataSnapshot getCached() {
        return cachedResult;
    }

    /**
     * An instance method that reads only the static cache. It returns null until a fetch has
     * produced an update object.
     */
    public HashMap<String, Object> getUpdate() {
        if (cachedResult != null && cachedResult.update != null) {
            return cachedResult.update;
        }
        return null;
    }
}
