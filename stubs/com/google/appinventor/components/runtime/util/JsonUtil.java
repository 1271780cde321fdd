// Stand-in for App Inventor's runtime: JSON to block values.
package com.google.appinventor.components.runtime.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {
    public static YailDictionary getDictionaryFromJsonObject(JSONObject object) throws JSONException {
        YailDictionary dictionary = new YailDictionary();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            // Arrays stay JSONArray here; App Inventor's JsonUtil makes them lists.
            dictionary.put(key, value instanceof JSONObject ? getDictionaryFromJsonObject((JSONObject) value) : value);
        }
        return dictionary;
    }
}
