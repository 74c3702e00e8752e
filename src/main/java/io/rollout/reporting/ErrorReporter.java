/*
 * Always logs the error first. Only when the system property is set does it also post the message,
 * exception text, device properties and BUID.
 */
package io.rollout.reporting;

import io.rollout.configuration.BUID;
import io.rollout.logging.Logging;
import io.rollout.networking.HttpClientFactory;

import org.json.JSONObject;

import okhttp3.OkHttpClient;

/**
 * Logs an error, and posts it as JSON to the error-collection URL in system property
 * rox.errors.url when that is set.
 */
public class ErrorReporter {
    private final OkHttpClient client;
    private final DeviceProperties deviceProperties;
    private final BUID buid;

    public ErrorReporter(OkHttpClient client, DeviceProperties deviceProperties, BUID buid) {
        this.client = client;
        this.deviceProperties = deviceProperties;
        this.buid = buid;
    }

    public void report(String message, Exception exception) {
        Logging.getLogger().error(message, exception);
        // Read on each report, so setting the property takes effect without building a new
        // reporter.
        String url = System.getProperty("rox.errors.url");
        if (url != null) {
            // The post runs in the background, so report does not wait for the network.
            HttpClientFactory.postJson(client, url, new JSONObject()
                    .put("message", message)
                    .put("exception", String.valueOf(exception))
                    .put("deviceProperties", new JSONObject(deviceProperties.getAllProperties()))
                    .put("buid", buid.toString()));
        }
    }
}
