/*
 * Loads and stores a network Response through the ObjectsArchive; ConfigurationComparator weighs
 * this loader against the embedded one.
 */
package io.rollout.configuration;

import io.rollout.io.ObjectsArchive;
import io.rollout.networking.Response;

/**
 * Keeps the last configuration response from the network in the archive.
 */
public class CacheConfiguration implements CachedConfigurationLoader {
    private final ObjectsArchive archive;

    public CacheConfiguration(ObjectsArchive archive) {
        this.archive = archive;
    }

    @Override
    public Response load() {
        // Assumes the archive holds a Response or nothing.
        return (Response) archive.read();
    }

    @Override
    public void update(Response response) {
        archive.write(response);
    }
}
