// Stand-in for the ads SDK's consumer of request bundles and JSON objects.
package ads.bridge;

public interface BundleConsumer {
    void accept(Object obj);
}
