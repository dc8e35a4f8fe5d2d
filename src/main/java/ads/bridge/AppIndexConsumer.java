/*
 * Bundle consumer that copies every key and value of a fixed JSON object into the "content_info"
 * object that JsonUtils.getNestedObject returns from the JSON it receives. A JSONException is
 * logged as a warning rather than rethrown.
 */
package ads.bridge;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import ads.util.JsonUtils;
import ads.util.UtilLog;

public final class AppIndexConsumer implements BundleConsumer {
    private final JSONObject extraInfo;

    public AppIndexConsumer(JSONObject extraInfo) {
        this.extraInfo = extraInfo;
    }

    @Override
    public final void accept(Object obj) {
        JSONObject json = (JSONObject) obj;
        try {
            JSONObject contentInfo = JsonUtils.getNestedObject(json, "content_info");
            Iterator<String> keys = extraInfo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A key already present in content_info is overwritten, and keys copied before a
                // failure stay in place.
                contentInfo.put(key, extraInfo.get(key));
            }
        } catch (JSONException e) {
            UtilLog.logWarning("Failed putting app indexing json.");
        }
    }
}
