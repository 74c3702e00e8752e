/*
 * Wraps a JSON object that a builder fills with one impression's distinct id, experiment id and
 * version, flag, time and value. build hands the builder's own object to the event, and toJSON
 * returns that same object without copying.
 */
package io.rollout.analytics;

import org.json.JSONObject;

/**
 * One flag read of an experiment, as analytics receives it.
 */
public class ImpressionEvent {
    private final JSONObject json;

    private ImpressionEvent(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJSON() {
        return json;
    }

    public static class Builder {
        /**
         * Each with method puts one key and returns the builder for chaining; a second call
         * replaces the earlier value, and a null string leaves the key out.
         */
        private final JSONObject json = new JSONObject();

        public Builder withDistinctId(String distinctId) {
            json.put("distinctId", distinctId);
            return this;
        }

        public Builder withExperimentId(String experimentId) {
            json.put("experimentId", experimentId);
            return this;
        }

        public Builder withExperimentVersion(String experimentVersion) {
            json.put("experimentVersion", experimentVersion);
            return this;
        }

        public Builder withFlag(String flag) {
            json.put("flag", flag);
            return this;
        }

        public Builder withTime(long time) {
            json.put("time", time);
            return this;
        }

        public Builder withValue(String value) {
            json.put("value", value);
            return this;
        }

        /**
         * Building twice gives two events that share this one object, so later with calls change
         * both.
         */
        public ImpressionEvent build() {
            return new ImpressionEvent(json);
        }
    }
}
