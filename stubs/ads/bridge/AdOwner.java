// Stand-in for the ads SDK's ad owner, which holds the manager whose view pool AdDestroyTask uses.
package ads.bridge;

public class AdOwner {
    final AdManager manager;

    public AdOwner(AdManager manager) {
        this.manager = manager;
    }
}
