// Stand-in for the ads SDK's reference to a named handler.
package ads.bridge;

public interface HandlerRef {
}
