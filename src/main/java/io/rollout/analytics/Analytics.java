/*
 * Sends one impression event to a fixed analytics URL by posting the event's JSON through
 * HttpClientFactory, using the client and logger given at construction.
 */
package io.rollout.analytics;

import io.rollout.logging.Logger;
import io.rollout.networking.HttpClientFactory;

import okhttp3.OkHttpClient;

public class Analytics {
    private final OkHttpClient client;
    private final String url;
    private final Logger logger;

    public Analytics(OkHttpClient client, String url, Logger logger) {
        this.client = client;
        this.url = url;
        this.logger = logger;
    }

    /**
     * Posts the event as JSON in the background, so the flag read is not held up.
     */
    public void report(ImpressionEvent event) {
        // Only the URL is logged, not the event body.
        logger.debug("Reporting impression to " + url);
        HttpClientFactory.postJson(client, url, event.toJSON());
    }
}
