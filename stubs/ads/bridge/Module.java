// Stand-in for the ads SDK's dependency module that provides the ad event listeners.
package ads.bridge;

import java.util.Set;

public interface Module {
    Set<ListenerEntry<AdEventListener>> provideSet();
}
