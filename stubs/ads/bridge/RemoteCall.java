// Stand-in for the ads SDK's remote ad call that RemoteCallTask makes.
package ads.bridge;

import android.os.RemoteException;

public interface RemoteCall {
    void callRemote() throws RemoteException;
}
