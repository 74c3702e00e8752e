/*
 * Keeps listeners per event name in concurrent collections and calls them synchronously on the
 * publishing thread; an event with no listeners is ignored.
 */
package io.rollout.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Named events and their listeners; publish calls an event's listeners in the order they were added.
 */
public class Pubsub<T> {
    public interface Listener {
        void onEventReceived(String event, Object message);
    }

    private final Map<String, List<Listener>> listeners = new ConcurrentHashMap<>();

    public void addListener(String event, Listener listener) {
        // putIfAbsent followed by get keeps one list per event even when two threads add at once,
        // and the copy-on-write list lets publish iterate while listeners are added.
        listeners.putIfAbsent(event, new CopyOnWriteArrayList<Listener>());
        listeners.get(event).add(listener);
    }

    public void publish(String event, T message) {
        List<Listener> eventListeners = listeners.get(event);
        if (eventListeners != null) {
            for (Listener listener : eventListeners) {
                listener.onEventReceived(event, message);
            }
        }
    }
}
