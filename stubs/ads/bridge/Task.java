// Stand-in for the ads SDK's task: here always complete, holding its result.
package ads.bridge;

public final class Task<T> {
    private final T result;

    Task(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }
}
