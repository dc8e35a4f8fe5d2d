// Stand-in for the ads SDK's provider interface; AdSetSpec uses none of its members.
package ads.bridge;

public interface Provider<T> {
}
