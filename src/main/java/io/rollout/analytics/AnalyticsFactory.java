/*
 * Builds an Analytics on a new OkHttpClient, with a target URL taken from the settings'
 * environment and application key.
 */
package io.rollout.analytics;

import io.rollout.client.Settings;
import io.rollout.logging.Logger;
import io.rollout.reporting.DeviceProperties;

import okhttp3.OkHttpClient;

public class AnalyticsFactory {
    private final Logger logger;
    private final Settings settings;

    public AnalyticsFactory(Logger logger, Settings settings, DeviceProperties deviceProperties) {
        this.logger = logger;
        this.settings = settings;
    }

    /**
     * Analytics that posts to the environment's analytics URL + "/impression/" + the application key.
     */
    public Analytics createAnalytics() {
        // With analytics URL A and key app-1 the target is A/impression/app-1; each call creates a
        // fresh client.
        return new Analytics(new OkHttpClient(),
                settings.getRolloutEnvironment().getAnalyticsURL() + "/impression/" + settings.getRoxKey(), logger);
    }
}
