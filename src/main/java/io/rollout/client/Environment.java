/*
 * Maps each deployment target to four fixed endpoints: the API server, analytics, a cache-miss
 * configuration location and a push stream. Each constant's constructor parses its four strings
 * into URL objects once, when the enum initialises, and the getters return those same instances.
 */
package io.rollout.client;

import java.net.MalformedURLException;
import java.net.URL;

public enum Environment {
    ANDROID_LOCAL(
            "http://10.0.2.2:8557",
            "http://10.0.2.2:8787",
            "https://s3.amazonaws.com/rox-conf.rollout.io/v1/development",
            "http://10.0.2.2:8887/sse"),
    /**
     * Differs from ANDROID_LOCAL only in host; both use the same development cache-miss location.
     */
    LOCAL(
            "http://127.0.0.1:8557",
            "http://127.0.0.1:8787",
            "https://s3.amazonaws.com/rox-conf.rollout.io/v1/development",
            "http://127.0.0.1:8887/sse"),
    QA(
            "https://qax.rollout.io",
            "https://qaanalytic.rollout.io",
            "https://s3.amazonaws.com/qa-rox-conf.rollout.io/v1/qa",
            "https://qax-push.rollout.io/sse"),
    PRODUCTION(
            "https://x-api.rollout.io",
            "https://analytic.rollout.io",
            "https://s3.amazonaws.com/rox-conf.rollout.io/v1/production",
            "https://push.rollout.io/sse");

    private final URL serverURL;
    private final URL analyticsURL;
    private final URL cacheMissURL;
    private final URL pushURL;

    Environment(String serverBaseURL, String analyticBaseURL, String cacheMissBaseURL, String pushBaseURL) {
        try {
            serverURL = new URL(serverBaseURL);
            analyticsURL = new URL(analyticBaseURL);
            cacheMissURL = new URL(cacheMissBaseURL);
            pushURL = new URL(pushBaseURL);
        } catch (MalformedURLException e) {
            // A malformed string here makes enum initialisation fail, so the whole type becomes
            // unusable rather than yielding a constant with a null URL.
            throw new RuntimeException(e);
        }
    }

    public final URL getServerURL() {
        return serverURL;
    }

    public final URL getAnalyticsURL() {
        return analyticsURL;
    }

    public final URL getCacheMissURL() {
        return cacheMissURL;
    }

    public final URL getPushURL() {
        return pushURL;
    }

    @Override
    public final String toString() {
        // Produces e.g. "QA (" followed by the QA server URL and ")", so log lines show both the
        // constant and the server it points to.
        return String.format("%s (%s)", name(), getServerURL());
    }
}
