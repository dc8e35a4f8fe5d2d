// Stand-in for the ads SDK's listener registered with its executor.
package ads.bridge;

public interface ListenerEntry<T> {
}
