// Stand-in for the ads SDK's ad controller, which holds the remote to call.
package ads.bridge;

public class AdController {
    private final RemoteCall remote;

    public AdController(RemoteCall remote) {
        this.remote = remote;
    }

    static RemoteCall getRemote(AdController controller) {
        return controller.remote;
    }
}
