/*
 * Factory whose get asks its module for a set on each call and rejects a null result through
 * Preconditions.checkNotNull; instances come only from create.
 */
package ads.bridge;

public final class ProvidedSetFactory implements Factory {
    private final Module module;

    private ProvidedSetFactory(Module module) {
        this.module = module;
    }

    public static ProvidedSetFactory create(Module module) {
        return new ProvidedSetFactory(module);
    }

    @Override
    public final Object get() {
        return Preconditions.checkNotNull(this.module.provideSet(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
