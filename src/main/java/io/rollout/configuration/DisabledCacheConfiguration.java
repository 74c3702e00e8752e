/*
 * Null-object loader: load always returns null, so callers see no kept configuration, and update
 * discards what it is given.
 */
package io.rollout.configuration;

import io.rollout.networking.Response;

/**
 * Used when caching is disabled: loads and keeps nothing.
 */
public class DisabledCacheConfiguration implements CachedConfigurationLoader {
    @Override
    public Response load() {
        return null;
    }

    @Override
    public void update(Response response) {
    }
}
