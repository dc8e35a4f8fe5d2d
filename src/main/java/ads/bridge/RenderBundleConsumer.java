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
        AdOptions adOptions = this.options;
        // With null options the bundle is left as it was, and neither render_in_browser nor
        // disable_ml is added.
        if (adOptions != null) {
            bundle.putBoolean("render_in_browser", adOptions.shouldRenderInBrowser());
            bundle.putBoolean("disable_ml", this.options.shouldDisableMl());
        }
    }
}
