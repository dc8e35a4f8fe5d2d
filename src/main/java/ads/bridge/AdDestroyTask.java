/*
 * Runnable that returns an ad view to its owner's manager view pool and then destroys that view.
 */
package ads.bridge;

public final class AdDestroyTask implements Runnable {
    private final AdOwner owner;
    private final AdView view;

    public AdDestroyTask(AdOwner owner, AdView view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final void run() {
        AdManager.getViewPool(owner.manager).release(view);
        view.destroy();
    }
}
