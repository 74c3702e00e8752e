/*
 * Stores custom properties in a synchronized map and notifies subscribers after each addition and
 * after each clear. The listener lists are copy-on-write, so subscribing while a notification runs
 * does not disturb the loop.
 */
package io.rollout.properties;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One property per name; a property added under a taken name replaces the old one.
 */
public class CustomPropertiesRepository {
    public interface Listener {
        void propertyAdded();
    }

    public interface ClearListener {
        void cleared();
    }

    /**
     * getAllProperties returns this live map. As with any Collections.synchronizedMap, iterating
     * it needs a lock on the map.
     */
    private final Map<String, CustomProperty> properties = Collections.synchronizedMap(new HashMap<String, CustomProperty>());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<ClearListener> clearListeners = new CopyOnWriteArrayList<>();

    public void addCustomProperty(CustomProperty property) {
        properties.put(property.getName(), property);
        // Listeners get no argument. They run after the put, so the new property is already
        // readable, and replacing a property notifies them too.
        for (Listener listener : listeners) {
            listener.propertyAdded();
        }
    }

    public CustomProperty getCustomPropertyByName(String name) {
        return properties.get(name);
    }

    public Map<String, CustomProperty> getAllProperties() {
        return properties;
    }

    public void clearAll() {
        properties.clear();
        for (ClearListener listener : clearListeners) {
            listener.cleared();
        }
    }

    public void subscribeToPropertyAdded(Listener listener) {
        listeners.add(listener);
    }

    public void subscribeToPropsCleared(ClearListener listener) {
        clearListeners.add(listener);
    }
}
