// Stand-in for the ads SDK's wrapper of an object passed across processes.
package ads.remote;

import android.os.IInterface;

public interface RemoteObject extends IInterface {
}
