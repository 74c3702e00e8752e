/*
 * Checks that a configuration enabling pushUpdates opens an event stream for the app key, and that
 * a changed event triggers another fetch.
 */
package io.rollout.client;

import static io.rollout.client.TestSupport.*;
import static org.junit.Assert.*;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

public class PushTest {
    @Test
    public void pushUpdatesOpenTheStreamAndChangedFetchesAgain() throws Exception {
        startApi();
        QueueDispatcher events = new QueueDispatcher();
        // One event-stream response whose changed event arrives after a one-second delay.
        events.enqueueResponse(new MockResponse().setHeader("Content-Type", "text/event-stream")
                .setBody("event: changed\ndata: {}\n\n").setBodyDelay(1, TimeUnit.SECONDS));
        MockWebServer push = server(8887, events);
        serve(signed(payload(new String[][]{{"e-push", "true", "rox.internal.pushUpdates"}}, new String[0][], new String[0][]), new Date()));
        Core.setup(settings(null, false, false), options(null, 60), device(), null, null).get();

        assertEquals("/sse/" + KEY, push.takeRequest(5, TimeUnit.SECONDS).getPath());
        // This configuration is served before the event lands and lacks pushUpdates, so the fetch
        // it triggers is expected to close the listener.
        serve(signed(payload(new String[0][], new String[0][], new String[0][]), new Date()));
        assertEquals(FetcherStatus.AppliedFromNetwork, nextResult().getFetcherStatus());
        assertEquals(FetcherStatus.AppliedFromNetwork, nextResult().getFetcherStatus());
        // One request comes from setup and one from the changed event.
        assertEquals(2, configurationRequests.get());
        assertNull(Core.getInstance().getClient().notificationListener);
    }
}
