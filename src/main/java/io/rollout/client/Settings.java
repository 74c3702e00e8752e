/*
 * Default settings that hold the application key. Subclasses override the other getters, which
 * here return production, no cache folder, caching enabled and no periodic fetches.
 */
package io.rollout.client;

/**
 * The application key and the choices a platform may override: environment, cache folder, caching
 * and periodic fetches.
 */
public class Settings {
    /**
     * ConfigurationFactory requires this key to equal the payload's application field.
     */
    private final String roxKey;

    public Settings(String roxKey) {
        this.roxKey = roxKey;
    }

    public String getRoxKey() {
        return roxKey;
    }

    public Environment getRolloutEnvironment() {
        return Environment.PRODUCTION;
    }

    /**
     * The folder for the cached configuration and the overrides; null keeps nothing on disk.
     */
    public String getWritableCachePath() {
        return null;
    }

    public boolean isCachingDisabled() {
        return false;
    }

    public boolean shouldPerformPeriodicFetch() {
        return false;
    }
}
