/*
 * Persists one object to a file with Java serialization and reads it back, logging and swallowing
 * every I/O failure.
 */
package io.rollout.io;

import io.rollout.logging.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One object kept in file name under folder path. With no path it keeps nothing.
 */
public class ObjectsArchive {
    private final File file;

    public ObjectsArchive(String name, String path) {
        // With no path the file stays null, and read and write then do nothing.
        // GhostObjectsArchive passes null here.
        this.file = path == null ? null : new File(path, name);
    }

    /**
     * @return the object last written, or null when there is none or it can't be read
     */
    public Serializable read() {
        // isFile is also false for a missing file or a directory, giving null without a log line.
        if (file == null || !file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (Serializable) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Logging.getLogger().warn("Failed to read " + file, e);
            return null;
        }
    }

    public void write(Serializable object) {
        if (file == null) {
            return;
        }
        // FileOutputStream truncates the file, so each write replaces the previous object whole.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (IOException e) {
            // A failed write is only logged; the caller is not told.
            Logging.getLogger().warn("Failed to write " + file, e);
        }
    }
}
