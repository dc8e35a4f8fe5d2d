// Stand-in for the ads SDK's receiver of an ad setting.
package ads.bridge;

public interface OptionTarget {
    void setOption(AdSettings.Option option);
}
