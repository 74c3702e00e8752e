/*
 * Opens a server-sent-events connection in the constructor and routes each event to the one
 * callback registered for its event type. Callbacks can be added with on at any time, but an event
 * whose type has no callback yet is discarded. connectionClosed becomes true when the server
 * closes the stream, when the connection fails, or when close is called. It is never reset, and
 * nothing in this class reopens the stream.
 */
package io.rollout.networking;

import io.rollout.client.Environment;
import io.rollout.client.Settings;
import io.rollout.logging.Logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

/**
 * The push stream: server-sent events from the environment's push URL + "/" + the application key.
 * It connects when built.
 */
public class NotificationListener {
    public interface EventCallback {
        void call(Object eventData);
    }

    /**
     * Concurrent because on may run while events are being dispatched. A second callback for the
     * same type replaces the first.
     */
    private final Map<String, EventCallback> callbacks = new ConcurrentHashMap<>();
    private final EventSource eventSource;
    private volatile boolean connectionClosed;

    public NotificationListener(OkHttpClient client, Environment environment, Settings settings) {
        Request request = new Request.Builder().url(environment.getPushURL() + "/" + settings.getRoxKey()).build();
        eventSource = EventSources.createFactory(client).newEventSource(request, new EventSourceListener() {
            @Override
            public void onEvent(EventSource eventSource, String id, String type, String data) {
                // An event with no type is looked up under "message", the default event type of
                // server-sent events.
                EventCallback callback = callbacks.get(type != null ? type : "message");
                if (callback != null) {
                    // The callback receives the event's data string.
                    callback.call(data);
                }
            }

            @Override
            public void onClosed(EventSource eventSource) {
                connectionClosed = true;
            }

            @Override
            public void onFailure(EventSource eventSource, Throwable t, okhttp3.Response response) {
                Logging.getLogger().warn("Push connection failed", t);
                connectionClosed = true;
            }
        });
    }

    public void on(String event, EventCallback callback) {
        callbacks.put(event, callback);
    }

    public boolean isConnectionClosed() {
        return connectionClosed;
    }

    public void close() {
        connectionClosed = true;
        // Cancelling the event source stops the connection.
        eventSource.cancel();
    }
}
