// Stand-in for the ads SDK's request builder: keeps the handlers by name.
package ads.bridge;

import java.util.HashMap;
import java.util.Map;

public class Builder {
    private final Map<String, HandlerRef> handlers = new HashMap<>();

    public void putHandler(String name, HandlerRef handler) {
        handlers.put(name, handler);
    }
}
