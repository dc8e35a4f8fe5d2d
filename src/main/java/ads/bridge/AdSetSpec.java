/*
 * A Provider of AdSetProto.AdSet.Spec that declares no members itself.
 */
package ads.bridge;

public final class AdSetSpec implements Provider<AdSetProto.AdSet.Spec> {
}
