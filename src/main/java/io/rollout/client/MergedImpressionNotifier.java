/*
 * Forwards flag impressions to an analytics reporter when they belong to an experiment, then
 * passes every impression on to an optional chained notifier. onImpression decides eligibility
 * from the impression, an internal flag and the proxy mode fixed at construction. It then resolves
 * a distinct id through custom properties or device properties and builds one impression event per
 * eligible call. Any failure while reporting is logged and swallowed, so the chained notifier
 * still runs.
 */
package io.rollout.client;

import io.rollout.analytics.Analytics;
import io.rollout.analytics.ImpressionEvent;
import io.rollout.flags.Impression;
import io.rollout.flags.InternalFlags;
import io.rollout.logging.Logging;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.reporting.DeviceProperties;

import java.util.Date;

public class MergedImpressionNotifier implements ImpressionNotifier {
    private ImpressionNotifier otherNotifier;
    private DeviceProperties deviceProperties;
    private Analytics analytics;
    private InternalFlags internalFlags;
    private boolean isRoxyMode;
    private CustomPropertiesRepository customPropertiesRepository;

    /**
     * Name of the internal flag that switches experiment analytics on; it is checked on every
     * impression, so toggling it takes effect without rebuilding this notifier.
     */
    protected static String ANALYTICS_FLAG = "rox.internal.analytics";
    public MergedImpressionNotifier(ImpressionNotifier otherImpressionNotifier, DeviceProperties deviceProperties, Analytics analytics, InternalFlags internalFlags, boolean isRoxyMode, CustomPropertiesRepository customPropertiesRepository) {
        this.otherNotifier = otherImpressionNotifier;
        this.deviceProperties = deviceProperties;
        this.analytics = analytics;
        this.internalFlags = internalFlags;
        this.isRoxyMode = isRoxyMode;
        this.customPropertiesRepository =  customPropertiesRepository;
    }

    @Override
    public void onImpression(Impression impression) {
        try {
            Logging.getLogger().debug("Received analytics impression for flag " + impression.getValue().getName());
            if (impression.getExperiment() != null // Impression came from an experiment
                    && internalFlags.isEnabled(MergedImpressionNotifier.ANALYTICS_FLAG) // Analytics flag is enabled
                    && !isRoxyMode) { // Flag value did not come from Roxy
                Logging.getLogger().debug("Sending analytics impression for flag " + impression.getValue().getName());

                CustomProperty distinctIdProp = customPropertiesRepository.getCustomPropertyByName("rox." + DeviceProperties.PropertyType.DISTINCT_ID.toString());
                CustomProperty stickinessProperty = customPropertiesRepository.getCustomPropertyByName(impression.getExperimentModel().getStickinessProperty());

                String distinctId = null;
                // Evaluates the stickiness property if it exists, else the "rox."-prefixed
                // distinct-id property, against the impression's context. Only a String result is
                // used, so a missing property, a null, or e.g. an Integer value falls back to the
                // device's distinct id.
                Object value = (stickinessProperty != null ? stickinessProperty : distinctIdProp) != null
                        ? ((stickinessProperty != null ? stickinessProperty : distinctIdProp)).getValue(impression.getContext())
                        : null;
                if (value instanceof String) {
                    distinctId = (String) value;
                } else {
                    distinctId = deviceProperties.getDistinctId();
                }

                // A "rox.analytics.ms" system property pins the event time in milliseconds. A
                // non-numeric value throws NumberFormatException, which the catch below turns into
                // a logged error, and no event is reported.
                String timestamp = System.getProperty("rox.analytics.ms");
                long time = new Date().getTime();
                if (timestamp != null) {
                    time = Long.parseLong(timestamp);
                }
                analytics.report(new ImpressionEvent.Builder()
                        .withDistinctId(distinctId)
                        .withExperimentId(impression.getExperiment().getIdentifier())
                        .withExperimentVersion("0")
                        .withFlag(impression.getValue().getName())
                        .withTime(time)
                        .withValue(impression.getValue().getValue())
                        .build());
            }
        } catch (Exception e) {
            Logging.getLogger().error("Error while reporting analytics", e);
        }

        // Runs whether analytics was skipped, sent or failed, so the chained notifier sees every
        // impression.
        if (otherNotifier != null) {
            otherNotifier.onImpression(impression);
        }
    }
}
