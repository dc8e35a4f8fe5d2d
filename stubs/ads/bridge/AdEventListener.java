// Stand-in for the ads SDK's ad event listener.
package ads.bridge;

public interface AdEventListener {
}
