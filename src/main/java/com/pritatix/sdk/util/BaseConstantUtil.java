package com.pritatix.sdk.util;

/**
 * Base constants and settings of the SDK.
 */
public class BaseConstantUtil {

    /** SDK key text: default DES key, salt of the login check string and of the pay sign. */
    public static final String G_1 = "PritatixG1Key2024";

    /**
     * Base URL of the user agreement / privacy policy pages (the page path is appended).
     * A plain setting, not a compile-time constant, so it can be pointed elsewhere at run time;
     * by default this machine, where the stand-in server serves the pages.
     */
    public static String LT_PRIVACY_PROTOCOL_HTML_URL = "http://127.0.0.1:18080";
}
