/*
 * Checks that fetching repeats on its own, then stops once a served configuration sets a
 * sixty-second throttle.
 */
package io.rollout.client;

import static io.rollout.client.TestSupport.*;
import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

public class FetchTest {
    static void waitFor(int configurationRequestCount) throws InterruptedException {
        // Polls for up to 100 × 50 ms, five seconds in all, before asserting the count.
        for (int i = 0; i < 100 && configurationRequests.get() < configurationRequestCount; i++) {
            Thread.sleep(50);
        }
        assertTrue(configurationRequests.get() >= configurationRequestCount);
    }

    @Test
    public void periodicFetchesRunUntilTheConfigurationThrottlesThem() throws Exception {
        startApi();
        serve(signed(payload(new String[0][], new String[0][], new String[0][]), new Date()));
        Core.setup(settings(null, false, true), options(null, 1), device(), null, null).get();
        waitFor(3);

        serve(signed(payload(new String[][]{{"e-throttle", "60", "rox.internal.throttleFetchInSeconds"}},
                new String[0][], new String[0][]), new Date()));
        // The first fetch applies the throttle. Later fetches within sixty seconds, manual or
        // periodic over the 2.5 s wait, are expected to send no request.
        Core.fetch();
        Core.fetch();
        int fetched = configurationRequests.get();
        Thread.sleep(2500);
        Core.fetch();
        assertEquals(fetched, configurationRequests.get());
    }
}
