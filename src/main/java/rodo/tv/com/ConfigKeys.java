package rodo.tv.com;

/**
 * Keys the app reads at run time; CONFIG_URL is the address of the remote config, set by
 * SecureConfig.initialize.
 */
public class ConfigKeys {
    /**
     * Null until SecureConfig.initialize runs, so read it only after that call.
     */
    public static String CONFIG_URL;
}
