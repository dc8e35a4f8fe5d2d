// Stand-in for the ads SDK's listener target that NoOpConsumer accepts.
package ads.bridge;

public interface ListenerTarget {
}
