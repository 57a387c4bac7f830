package rodo.tv.com;

import android.content.Context;

/**
 * Fills ConfigKeys from the app's resources; MyApp calls initialize before anything else.
 */
public class SecureConfig {

    public static void initialize(Context context) {
        // Each call overwrites CONFIG_URL with the current resource value.
        ConfigKeys.CONFIG_URL = context.getString(R.string.config_url);
    }
}
