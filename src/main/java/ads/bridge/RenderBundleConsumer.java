/*
 * Consumer that writes the render-in-browser and disable-ML flags from its options into the Bundle
 * it receives.
 */
package ads.bridge;

import android.os.Bundle;

public final class RenderBundleConsumer implements BundleConsumer {
    private final AdOptions options;

    public RenderBundleConsumer(AdOptions options) {
        this.options = options;
    }

    @Override
    public final void accept(Object obj) {
        Bundle bundle = (Bundle) obj;
        // With null options the bundle is left untouched, so neither key is set.
        if (options != null) {
            bundle.putBoolean("render_in_browser", options.shouldRenderInBrowser());
            bundle.putBoolean("disable_ml", options.shouldDisableMl());
        }
    }
}
