package com.pritatix.sdk.util;

/**
 * Shared constants.
 */
public class ConstantUtil {

    /** Log tag of the SDK. */
    public static final String TAG = "PritatixSDK";
}
