// Stand-in for the ads SDK's consumer of setting targets.
package ads.bridge;

public interface ValueConsumer {
    void accept(Object obj);
}
