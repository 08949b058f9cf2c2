/*
 * Typed lookups over a loosely typed options map; getInt goes through getDouble, so it accepts the
 * same values.
 */
package app.util;

import java.util.Map;

/**
 * Reads typed options. A missing or null value gives the default, a number gives its value, a
 * numeric string is parsed, and anything else gives the default.
 */
public class OptionsReader {

    public static int getInt(Map<String, Object> map, String key, int default_value) {
        // The cast truncates toward zero: 40.9 or "40.9" gives 40, -2.5 gives -2, and NaN gives 0.
        return (int) getDouble(map, key, default_value);
    }

    public static double getDouble(Map<String, Object> map, String key, double default_value) {
        Object value = map.get(key);
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            // The text is trimmed first, so " 40 " gives 40.0; a Boolean falls through to the
            // default.
            if (value instanceof String) return Double.parseDouble(((String) value).trim());
        } catch (NumberFormatException ignored) {
        }
        return default_value;
    }

    public static String getString(Map<String, Object> map, String key, String default_value) {
        Object value = map.get(key);
        // Any non-null value is turned into text, so the number 40.0 yields "40.0".
        return value == null ? default_value : value.toString();
    }
}
