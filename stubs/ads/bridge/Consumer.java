// Stand-in for the ads SDK's listener consumer.
package ads.bridge;

public interface Consumer {
    void accept(Object obj);
}
