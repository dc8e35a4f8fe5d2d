// Stand-in for the ads SDK's dependency factory.
package ads.bridge;

public interface Factory {
    Object get();
}
