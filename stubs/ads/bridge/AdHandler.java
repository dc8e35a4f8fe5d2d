// Stand-in for the ads SDK's logging of failed calls.
package ads.bridge;

import android.util.Log;

public final class AdHandler {
    private AdHandler() {
    }

    public static void logError(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
