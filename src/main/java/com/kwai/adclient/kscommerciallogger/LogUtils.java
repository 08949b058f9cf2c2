/*
 * True only for a non-null JSON object that holds at least one key.
 */
package com.kwai.adclient.kscommerciallogger;

import org.json.JSONObject;

public final class LogUtils {

    /**
     * Whether the JSON holds anything.
     */
    public static boolean check(JSONObject json) {
        return json != null && json.length() > 0;
    }
}
