/*
 * A process-wide singleton that holds the categories, channels and settings handed to it. The
 * setters store the given references directly.
 */
package rodo.tv.com;

import java.util.HashMap;
import java.util.List;

public class AppDataStore {
    private static AppDataStore instance;
    private List<HashMap<String, Object>> categories;
    private List<HashMap<String, Object>> channels;
    private HashMap<String, String> settings;

    private AppDataStore() {}

    /**
     * Synchronized so that two threads calling it at the same time cannot each create an instance.
     */
    public static synchronized AppDataStore getInstance() {
        if (instance == null) {
            instance = new AppDataStore();
        }
        return instance;
    }

    public void setCategories(List<HashMap<String, Object>> categories) {
        this.categories = categories;
    }

    public void setChannels(List<HashMap<String, Object>> channels) {
        this.channels = channels;
    }

    public void setSettings(HashMap<String, String> settings) {
        this.settings = settings;
    }

    public HashMap<String, String> getSettings() {
        // When nothing has been set, this lazily builds a default map, with an empty privacy_url
        // and a default telegram_url, and keeps it. Later calls return that same map, and callers
        // never get null.
        if (settings == null) {
            settings = new HashMap<>();
            settings.put("privacy_url", "");
            settings.put("telegram_url", "https://t.me/example_channel");
        }
        return settings;
    }
}
