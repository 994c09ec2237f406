package webview;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the web-view plug-in's pigeon instance manager: the objects the Dart side refers to by id. */
public final class InstanceManager {

    private final Map<Long, Object> instances = new ConcurrentHashMap<>();

    public void addDartCreatedInstance(Object instance, long identifier) {
        // An identifier already in use is silently replaced here, unlike the plug-in's manager,
        // which throws.
        instances.put(identifier, instance);
    }

    public Object getInstance(long identifier) {
        return instances.get(identifier);
    }
}
