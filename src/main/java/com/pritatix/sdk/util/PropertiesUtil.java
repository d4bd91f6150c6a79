/*
 * Reads the SDK properties file from assets on the first lookup after init and caches it; both
 * methods hold the class lock, so a lookup never sees a half-set Context or cache.
 */
package com.pritatix.sdk.util;

import android.content.Context;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads assets/pritatix_sdk.properties. init(Context) (called by PritatixSDK.init) keeps the app
 * Context and loads the file; getPropertiesValue answers null before that or for a missing key.
 */
public class PropertiesUtil {

    private static final String FILE_NAME = "pritatix_sdk.properties";
    public static final String GAME = "game";
    public static final String CHANNEL_TYPE = "channelType";
    public static final String SDK_VERSION_NAME = "sdkVersionName";

    private static Context sContext;
    private static Properties sProperties;

    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
        // Dropping the cache makes the next lookup reload the file through the new Context.
        sProperties = null;
    }

    public static synchronized String getPropertiesValue(String key) {
        if (sProperties == null) {
            if (sContext == null) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "PropertiesUtil not initialised");
                return null;
            }
            Properties props = new Properties();
            try (InputStream is = sContext.getAssets().open(FILE_NAME)) {
                // A UTF-8 reader lets values carry non-Latin text, which Properties.load on a raw
                // stream would read as ISO-8859-1.
                props.load(new InputStreamReader(is, StandardCharsets.UTF_8));
            } catch (Exception e) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "read assets/" + FILE_NAME + " failed: " + e);
            }
            // Even a failed read is cached as empty, so later keys answer null until init runs
            // again.
            sProperties = props;
        }
        return sProperties.getProperty(key);
    }
}
