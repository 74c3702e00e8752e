/*
 * Registers flags by name in a concurrent map and announces each registration and each clear on
 * the shared pubsub, so listeners such as a setter can configure flags as they arrive. The name
 * given at registration is written into the flag before it is stored. Namespace queries match on
 * the part of that name before its last dot.
 */
package io.rollout.flags;

import io.rollout.events.Pubsub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FeatureFlagsRepository {
    public static final String flagAddedEvent = "flagAdded";
    public static final String flagsCleared = "flagsCleared";

    private final ConcurrentHashMap<String, BaseVariant> flags = new ConcurrentHashMap<>();
    private final Pubsub<BaseVariant> pubsub;

    public FeatureFlagsRepository(Pubsub<BaseVariant> pubsub) {
        this.pubsub = pubsub;
    }

    /**
     * A name already taken replaces the earlier flag in the map. The event is published after the
     * put, so listeners see the flag already stored and named.
     */
    public void addFeatureFlag(BaseVariant flag, String name) {
        flag.setName(name);
        flags.put(name, flag);
        pubsub.publish(flagAddedEvent, flag);
    }

    public BaseVariant getFeatureFlagByName(String name) {
        return flags.get(name);
    }

    public ConcurrentHashMap<String, BaseVariant> getAllFlags() {
        return flags;
    }

    /**
     * All flags when namespace is null; else those named "namespace.x" ("x" for the empty one).
     */
    public Collection<BaseVariant> getFlagsForNamespace(String namespace) {
        List<BaseVariant> found = new ArrayList<>();
        for (BaseVariant flag : flags.values()) {
            if (inNamespace(flag.getName(), namespace)) {
                found.add(flag);
            }
        }
        return found;
    }

    public static boolean inNamespace(String name, String namespace) {
        // Takes the text before the last dot: "a.b.c" gives "a.b", so that flag is in namespace
        // "a.b" but not in "a".
        return namespace == null || namespace.equals(name.substring(0, Math.max(name.lastIndexOf('.'), 0)));
    }

    public void clear() {
        flags.clear();
        pubsub.publish(flagsCleared, null);
    }
}
