// Stand-in for the ads SDK's remote video controller.
package ads.bridge;

public interface RemoteVideoController {
}
