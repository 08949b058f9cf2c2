/*
 * Wraps the context's default SharedPreferences in static getters and setters for each value type,
 * plus a contains check and a clear. Getters return the supplied default when the key is absent.
 * Setters write through apply, so later reads see the value at once while the disk write happens
 * in the background.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 *  参数缓存工具类
 * */
public class PreferenceUtil {

    /**
     * 清空该缓存数据
     */
    public static void clear(Context context, SharedPreferences perference) {
        // The context is unused here; this empties whichever preferences object is passed in,
        // which need not be the default one.
        SharedPreferences.Editor editor = perference.edit();
        editor.clear();
        editor.apply();
    }

    public static boolean getBoolean2(Context ctx, String key, boolean default_value) {
        // Like the other getters, this throws ClassCastException if the key holds a value of
        // another type.
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getBoolean(key, default_value);
    }

    public static float getFloat2(Context ctx, String key, float default_value) {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getFloat(key, default_value);
    }

    public static int getInt2(Context ctx, String key, int default_value) {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getInt(key, default_value);
    }

    public static long getLong2(Context ctx, String key, long default_value) {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getLong(key, default_value);
    }

    public static String getString2(Context ctx, String key, String default_value) {
        // Returns default_value, possibly null, when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(key, default_value);
    }

    public static void putBoolean2(Context ctx, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit().putBoolean(key, value).apply();
    }

    public static void putFloat2(Context ctx, String key, float value) {
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit().putFloat(key, value).apply();
    }

    public static void putInt2(Context ctx, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit().putInt(key, value).apply();
    }

    public static void putString2(Context ctx, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit().putString(key, value).apply();
    }

    public static void putLong2(Context ctx, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit().putLong(key, value).apply();
    }

    public static boolean contains2(Context ctx, String key) {
        // This is true whatever type the stored value has, so a getter of another type can still
        // fail afterwards.
        return PreferenceManager.getDefaultSharedPreferences(ctx).contains(key);
    }
}
