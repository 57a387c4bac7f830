package rodo.tv.com;

/**
 * Keys the app reads at run time; API_KEY is the address of the remote config, set by
 * SecureConfig.initialize.
 */
public class ConfigKeys {
    public static String API_KEY;
}
