// Stand-in for the ads SDK's task factory: completed tasks only.
package ads.bridge;

public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result);
    }
}
