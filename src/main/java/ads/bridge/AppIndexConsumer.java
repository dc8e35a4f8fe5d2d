package ads.bridge;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import ads.util.JsonUtils;
import ads.util.UtilLog;

public final class AppIndexConsumer implements BundleConsumer {
    private final JSONObject extraInfo;

    public AppIndexConsumer(JSONObject jSONObject) {
        this.extraInfo = jSONObject;
    }

    /**
     * The received object must carry a content_info object. Every key of extraInfo is copied into
     * it, overwriting keys with the same name.
     */
    @Override
    public final void accept(Object obj) {
        JSONObject jSONObject = (JSONObject) obj;
        try {
            JSONObject contentInfo = JsonUtils.getNestedObject(jSONObject, "content_info");
            JSONObject jSONObject2 = this.extraInfo;
            Iterator<String> keys = jSONObject2.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                contentInfo.put(next, jSONObject2.get(next));
            }
        } catch (JSONException e) {
            UtilLog.logWarning("Failed putting app indexing json.");
        }
    }
}
