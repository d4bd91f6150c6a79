package com.pritatix.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pritatix.sdk.util.FileUtil;
import com.pritatix.sdk.util.ResUtil;

import org.json.JSONObject;

import java.util.Map;

/**
 * The SDK's settings, read once from assets/pritatix_config.json: game, channel number, apk
 * sign, the account and log server addresses, url apis, per-channel config and text overrides.
 */
public class SdkConfigManager {

    /** The settings file in assets. */
    public static final String CONFIG_FILE = "pritatix_config.json";

    private static SdkConfigManager sInstance;

    private boolean mLoaded;
    private String game = "";
    private String channelNo = "";
    private String apkSign = "";
    /** Account server address; tests point it at their in-process server. */
    private String accountUrl = "";
    /** Log server address; tests point it at their in-process server. */
    private String logmonitorUrl = "";
    private boolean supportOversea;
    private boolean supportJiyan;
    private JSONObject urlApi = new JSONObject();
    private JSONObject channelConfig = new JSONObject();
    private JSONObject texts = new JSONObject();

    private SdkConfigManager() {
    }

    public static synchronized SdkConfigManager getInstanse() {
        if (sInstance == null) {
            sInstance = new SdkConfigManager();
        }
        return sInstance;
    }

    /**
     * Loads the settings file once; later calls keep what is loaded (and what tests set).
     */
    public synchronized void init(Context context) {
        if (mLoaded) {
            return;
        }
        try {
            JSONObject json = new JSONObject(FileUtil.readAssetsTxt(context.getAssets().open(CONFIG_FILE)));
            game = json.optString("game");
            channelNo = json.optString("channelNo");
            apkSign = json.optString("apkSign");
            accountUrl = trimSlash(json.optString("accountUrl"));
            logmonitorUrl = trimSlash(json.optString("logmonitorUrl"));
            supportOversea = "1".equals(json.optString("supportOversea"));
            supportJiyan = "1".equals(json.optString("supportJiyan"));
            urlApi = objectOrEmpty(json, "urlApi");
            channelConfig = objectOrEmpty(json, "channelConfig");
            texts = objectOrEmpty(json, "texts");
            mLoaded = true;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read assets/" + CONFIG_FILE, e);
        }
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public String getGame() {
        return game;
    }

    public String getChannelNo() {
        return channelNo;
    }

    public String getApkSign() {
        return apkSign;
    }

    public String getAccountUrl() {
        return accountUrl;
    }

    public String getLogmonitorUrl() {
        return logmonitorUrl;
    }

    /**
     * The path of a named api, e.g. "getAdultInfo" -> "/api/user!getAdultInfo.action"; "" if unset.
     */
    public String getUrlApi(String name) {
        return urlApi.optString(name, "");
    }

    /**
     * The config of one channel (e.g. "pritatix": guestLogin, supportOversea), or null if absent.
     */
    public Map<String, Object> getChannelConfig(String channel) {
        JSONObject config = channelConfig.optJSONObject(channel);
        if (config == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = new Gson().fromJson(config.toString(), Map.class);
        return map;
    }

    public boolean isSupportOversea() {
        return supportOversea;
    }

    public boolean isSupportJiyan() {
        return supportJiyan;
    }

    /**
     * The settings text for key if it is set and not blank, else the string resource of that name.
     */
    public String getResValue(Context context, String key) {
        String text = texts.optString(key, "");
        if (!TextUtils.isEmpty(text.trim())) {
            return text;
        }
        return ResUtil.getString(context, key);
    }

    private static JSONObject objectOrEmpty(JSONObject json, String key) {
        JSONObject value = json.optJSONObject(key);
        return value != null ? value : new JSONObject();
    }

    private static String trimSlash(String url) {
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
