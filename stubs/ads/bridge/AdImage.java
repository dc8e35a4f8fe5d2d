// Stand-in for the ads SDK's native ad image.
package ads.bridge;

public interface AdImage {
}
