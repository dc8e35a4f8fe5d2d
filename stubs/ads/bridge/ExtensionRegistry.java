// Stand-in for the protobuf extension registry of the ads SDK; the empty registry only.
package ads.bridge;

public final class ExtensionRegistry {
    private static final ExtensionRegistry EMPTY = new ExtensionRegistry();

    private ExtensionRegistry() {
    }

    public static ExtensionRegistry empty() {
        return EMPTY;
    }
}
