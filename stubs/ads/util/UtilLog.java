// Stand-in for the ads SDK's log helper.
package ads.util;

import android.util.Log;

public final class UtilLog {
    private UtilLog() {
    }

    public static void logWarning(String message) {
        Log.w("Ads", message);
    }
}
