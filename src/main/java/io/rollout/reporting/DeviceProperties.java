/*
 * Contract for supplying device and app properties as string maps, both in full and as
 * query-string parts for the API URL and the cache-miss URL. It also supplies single values such
 * as the library version, API version and distinct id. PropertyType names the keys, and its
 * toString returns the key text, for example "lib_version" for LIB.
 */
package io.rollout.reporting;

import java.util.Map;

public interface DeviceProperties {

    public enum PropertyType {

        CACHE_MISS_URL("cache_miss_url"),
        PROXY_CACHE_MISS_URL("proxy_cache_miss_url"),
        LANG("language"),
        LIB("lib_version"),
        API("api_version"),
        BUID("buid"),
        buidGeneratorsList("buid_generators_list"),
        APP_RELEASE("app_release"),
        DISTINCT_ID("distinct_id"),
        APP_KEY("app_key"),
        FEATURE_FLAGS("feature_flags"),
        /**
         * This key text is camelCase, unlike the snake_case text of the other constants.
         */
        REMOTE_VARIABLES("remoteVariables"),
        CUSTOM_PROPERTIES("custom_properties"),
        PLATFORM("platform");

        private final String text;

        PropertyType(final String text) {
            this.text = text;
        }

        @Override
        public final String toString() {
            return text;
        }
    }

    Map<String, String> getAllProperties();

    Map<String, String> getQueryStringParts();

    Map<String, String> getQueryStringPartsForCacheURL();

    String getLibVersion();

    String getApiVersion();

    String getRolloutKey();

    String getOriginalPlatform();

    String getDistinctId();
}
