// Stand-in for the ads SDK's JSON helpers: the object nested under a path of keys.
package ads.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * The object found by following the keys from json; a missing key or a value that is no
     * object throws JSONException.
     */
    public static JSONObject getNestedObject(JSONObject json, String... path) throws JSONException {
        JSONObject nested = json;
        for (String key : path) {
            nested = nested.getJSONObject(key);
        }
        return nested;
    }
}
