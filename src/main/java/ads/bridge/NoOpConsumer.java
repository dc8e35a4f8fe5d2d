/*
 * Singleton Consumer that does nothing except cast its argument, so a non-ListenerTarget throws
 * ClassCastException.
 */
package ads.bridge;

public final class NoOpConsumer implements Consumer {
    public static final Consumer INSTANCE = new NoOpConsumer();

    private NoOpConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        // only checks the argument type
        ListenerTarget target = (ListenerTarget) obj;
    }
}
