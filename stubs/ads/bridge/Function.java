// Stand-in for the ads SDK's task continuation.
package ads.bridge;

public interface Function {
    Task apply(Object obj);
}
