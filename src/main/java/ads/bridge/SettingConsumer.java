/*
 * ValueConsumer that applies one fixed AdSettings option through setOption to each OptionTarget it
 * receives.
 */
package ads.bridge;

public final class SettingConsumer implements ValueConsumer {
    private final AdSettings.Option option;

    public SettingConsumer(AdSettings.Option option) {
        this.option = option;
    }

    @Override
    public final void accept(Object obj) {
        ((OptionTarget) obj).setOption(option);
    }
}
