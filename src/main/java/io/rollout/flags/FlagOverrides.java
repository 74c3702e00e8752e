/*
 * Keeps a name-to-value map of manual flag values, loaded from the archive once at construction
 * and written back whole after every change. All access is synchronized on the instance, so
 * writing to the archive never interleaves with another change.
 */
package io.rollout.flags;

import io.rollout.io.ObjectsArchive;

import java.util.HashMap;

/**
 * Values set by hand for flags, by name. They win over experiments and are kept in the archive.
 */
public class FlagOverrides {
    private final ObjectsArchive archive;
    private final HashMap<String, String> overrides;

    @SuppressWarnings("unchecked")
    public FlagOverrides(ObjectsArchive archive, FeatureFlagsRepository featureFlagsRepository) {
        this.archive = archive;
        HashMap<String, String> saved = (HashMap<String, String>) archive.read();
        // A missing or unreadable archive gives null, which starts an empty map.
        this.overrides = saved != null ? saved : new HashMap<String, String>();
    }

    public synchronized void setOverride(String flagName, String value) {
        overrides.put(flagName, value);
        archive.write(overrides);
    }

    public synchronized void clearOverride(String flagName) {
        overrides.remove(flagName);
        archive.write(overrides);
    }

    public synchronized boolean hasOverride(String flagName) {
        return overrides.containsKey(flagName);
    }

    public synchronized String getOverride(String flagName) {
        return overrides.get(flagName);
    }
}
