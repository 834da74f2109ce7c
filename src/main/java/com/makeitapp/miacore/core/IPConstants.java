package com.makeitapp.miacore.core;

import com.makeitapp.miacore.utils.Utils;

import org.json.JSONObject;

/**
 * The app's settings, read from the ip_constants.json file that ships with the app.
 */
public class IPConstants {

    private static JSONObject settings;

    /**
     * The setting for key, as text (an object as its JSON text), "" where there is none.
     */
    public static synchronized String getKeySafely(String key) {
        try {
            if (settings == null) {
                settings = new JSONObject(Utils.inputStreamToString(IPConstants.class.getResourceAsStream("/ip_constants.json")));
            }
            return settings.optString(key);
        } catch (Exception e) {
            return "";
        }
    }
}
