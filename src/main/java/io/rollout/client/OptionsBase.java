/*
 * Holds the options shared by client configurations: a callback for fetched configuration, an
 * impression notifier, a proxy creator, an optional proxy URL and a fetch interval. Subclasses
 * pass the first four to the constructor and may overwrite the interval field, which starts at 60
 * seconds. Three of the five getters are visible only to the package and to subclasses.
 */
package io.rollout.client;

import io.rollout.logging.Logger;

import java.net.URL;

public abstract class OptionsBase {

    private final ConfigurationFetchedHandler configurationFetchedHandler;
    private final ImpressionNotifier impressionNotifier;
    private final ProxyCreator proxyCreator;
    private URL roxyURL;

    public static final long FETCH_INTERVAL_DEFAULT_SEC = 60;

    protected long fetchIntervalInSeconds = FETCH_INTERVAL_DEFAULT_SEC;

    protected OptionsBase(ConfigurationFetchedHandler configurationFetchedHandler, ImpressionNotifier impressionNotifier, URL roxyURL, ProxyCreator proxyCreator) {
        this.configurationFetchedHandler = configurationFetchedHandler;
        this.impressionNotifier = impressionNotifier;
        this.proxyCreator = proxyCreator;
        this.roxyURL = roxyURL;
    }

    public ConfigurationFetchedHandler getConfigurationFetchedHandler() {
        return configurationFetchedHandler;
    }


    protected ImpressionNotifier getImpressionNotifier() {
        return impressionNotifier;
    }

    protected ProxyCreator getProxyCreator() { return proxyCreator; }

    protected URL getRoxyURL() {
        return roxyURL;
    }

    public long getFetchIntervalInSeconds() {
        return fetchIntervalInSeconds;
    }

    /**
     * Base for subclass builders, which collect the same values plus a logger in these protected
     * fields.
     */
    public static abstract class Builder {
        protected ConfigurationFetchedHandler configurationFetchedHandler;
        protected ImpressionNotifier impressionNotifier;
        protected Logger logger;
        protected URL roxyURL;
        protected ProxyCreator proxyCreator;
    }
}
