// Stand-in for the ads SDK's ad view; no ad is shown, so destroy has nothing to free.
package ads.bridge;

public class AdView {
    public void destroy() {
    }
}
