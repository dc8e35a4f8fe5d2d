// Stand-in for the ads SDK's ad request options read by RenderBundleConsumer.
package ads.bridge;

public interface AdOptions {
    boolean shouldRenderInBrowser();

    boolean shouldDisableMl();
}
