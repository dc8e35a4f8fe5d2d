// Stand-in for the ads SDK's generated ad set message types; only the nested Spec is named.
package ads.bridge;

public final class AdSetProto {
    public static final class AdSet {
        public static final class Spec {
        }
    }
}
