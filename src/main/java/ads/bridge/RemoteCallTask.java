/*
 * Runnable that makes one remote call on the controller's remote object and logs a RemoteException
 * instead of rethrowing it.
 */
package ads.bridge;

import android.os.RemoteException;

public final class RemoteCallTask implements Runnable {
    private final AdController owner;

    public RemoteCallTask(AdController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            AdController.getRemote(this.owner).callRemote();
        } catch (RemoteException e) {
            AdHandler.logError("#007 Could not call remote method.", e);
        }
    }
}
