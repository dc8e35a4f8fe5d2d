// Stand-in for the ads SDK's ad settings; only the Option type is named.
package ads.bridge;

public final class AdSettings {
    public static final class Option {
    }
}
