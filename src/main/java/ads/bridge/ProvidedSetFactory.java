package ads.bridge;

import java.util.Set;

public final class ProvidedSetFactory implements Factory {
    private final Module module;

    private ProvidedSetFactory(Module module2) {
        this.module = module2;
    }

    public static ProvidedSetFactory create(Module module2) {
        return new ProvidedSetFactory(module2);
    }

    @Override
    public final Object get() {
        // A null from provideSet throws NullPointerException with this message instead of being
        // handed to callers.
        return (Set<ListenerEntry<AdEventListener>>) Preconditions.checkNotNull(this.module.provideSet(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
