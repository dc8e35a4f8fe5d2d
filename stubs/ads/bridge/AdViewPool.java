// Stand-in for the ads SDK's pool of ad views; it keeps nothing.
package ads.bridge;

public class AdViewPool {
    public void release(AdView view) {
    }
}
