/*
 * Source of a previously kept configuration Response, with update to replace what it keeps.
 */
package io.rollout.configuration;

import io.rollout.networking.Response;

/**
 * Where the configuration applied before the network answers comes from.
 */
public interface CachedConfigurationLoader {
    /**
     * @return the kept configuration response, or null when there is none
     */
    Response load();

    void update(Response response);
}
