/*
 * Function that registers a fixed handler under a fixed name on the Builder it receives and
 * returns that same builder as an already completed Task.
 */
package ads.bridge;

public final class NamedHandlerTask implements Function {
    private final String name;
    private final HandlerRef handler;

    public NamedHandlerTask(String name, HandlerRef handler) {
        this.name = name;
        this.handler = handler;
    }

    @Override
    public final Task apply(Object obj) {
        Builder builder = (Builder) obj;
        builder.putHandler(name, handler);
        return Tasks.forResult(builder);
    }
}
