package com.lorlebex.sdk.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own SharedPreferences: region, timeouts, server info and the last location.
 */
public class Prefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lorlebex_sdk_pref", Context.MODE_PRIVATE);
    }

    public static void setRegion(Context context, Region region) {
        prefs(context).edit().putString("region", region == null ? null : region.name()).apply();
    }

    /**
     * Null until a region was stored.
     */
    public static Region getRegion(Context context) {
        String region = prefs(context).getString("region", null);
        return region == null ? null : Region.valueOf(region);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int dft) {
        return prefs(context).getInt(key, dft);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key, long dft) {
        return prefs(context).getLong(key, dft);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String dft) {
        return prefs(context).getString(key, dft);
    }

    public static void putValue(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }

    public static float getFloat(Context context, String key, float dft) {
        return prefs(context).getFloat(key, dft);
    }
}
