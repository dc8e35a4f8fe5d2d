// Stand-in for the ads SDK's ad manager: only the view pool that AdDestroyTask releases into.
package ads.bridge;

public class AdManager {
    private final AdViewPool viewPool = new AdViewPool();

    static AdViewPool getViewPool(AdManager manager) {
        return manager.viewPool;
    }
}
