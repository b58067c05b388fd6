/*
 * Wraps JSONObject creation and field reading so that bad or missing input turns into null instead
 * of an exception for the caller.
 */
package com.fm.libcore4all.utils;

import com.fm.jsonlib.JSONObject;
import com.fm.libcore4all.core.interfaces.IAppLogger;

public class JsonUtils {

    private static final String TAG = "JsonUtils";

    private static final JsonUtils instance = new JsonUtils();

    public static JsonUtils getInstance() {
        return instance;
    }

    private JsonUtils() {
    }

    // null for empty or unreadable JSON
    public JSONObject createJSONObjectByStrAsSafe(String json, IAppLogger appLogger) {
        JSONObject result = null;
        if (!StringUtils.isEmpty(json)) {
            try {
                // Any Throwable from parsing is caught and logged, so a malformed string gives
                // null, the same as an empty one.
                result = new JSONObject(json);
            } catch (Throwable ex) {
                appLogger.logError(TAG, "createJSONObjectByStrAsSafe", ex);
            }
        }
        return result;
    }

    /**
     * The value of the field read as the given type; String is the type read here. null for a null
     * object, a missing field or another type.
     */
    public Object getValueFromJsonByNameForClass(JSONObject jsonObject, String name, Class<?> type) {
        Object result = null;
        if (jsonObject != null && !jsonObject.isNull(name)) {
            // String is the only branch, so any other type gives null even when the field is
            // present.
            if (type == String.class) {
                result = jsonObject.getString(name);
            }
        }
        return result;
    }
}
