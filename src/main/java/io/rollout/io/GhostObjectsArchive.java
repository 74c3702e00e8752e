/*
 * Holds the single object in a volatile field in place of a file.
 */
package io.rollout.io;

import java.io.Serializable;

/**
 * Keeps the object in memory only, for when there is no writable folder.
 */
public class GhostObjectsArchive extends ObjectsArchive {
    private volatile Serializable object;

    public GhostObjectsArchive() {
        // With no path, the base class has no file.
        super(null, null);
    }

    @Override
    public Serializable read() {
        return object;
    }

    @Override
    public void write(Serializable object) {
        // Keeps the reference itself, so later changes to that object are seen by read.
        this.object = object;
    }
}
