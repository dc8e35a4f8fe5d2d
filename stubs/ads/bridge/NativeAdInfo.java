// Stand-in for the ads SDK's native ad description.
package ads.bridge;

public interface NativeAdInfo {
}
