/*
 * Uses reflection to put a container object's flag and remote variable fields into the two
 * repositories under dotted names, and can empty both repositories again.
 */
package io.rollout.configuration;

import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.logging.Logging;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.remoteconfiguration.RemoteConfigurationRepository;

import java.lang.reflect.Field;

public class Register {
    private final FeatureFlagsRepository featureFlagsRepository;
    private final RemoteConfigurationRepository remoteConfigurationRepository;

    public Register(FeatureFlagsRepository featureFlagsRepository, RemoteConfigurationRepository remoteConfigurationRepository) {
        this.featureFlagsRepository = featureFlagsRepository;
        this.remoteConfigurationRepository = remoteConfigurationRepository;
    }

    /**
     * Adds the container's flag and remote variable fields as "namespace.field", or "field" when the
     * namespace is empty.
     */
    public void handleContainer(String namespace, RoxContainer container) {
        // getDeclaredFields covers only the container's own class, not inherited fields, but
        // includes private and static ones.
        for (Field field : container.getClass().getDeclaredFields()) {
            // Namespace demo and field color give demo.color; an empty namespace gives color.
            String name = namespace.isEmpty() ? field.getName() : namespace + "." + field.getName();
            try {
                // setAccessible lets private fields be read; fields holding other types or null
                // fail both instanceof checks and are skipped.
                field.setAccessible(true);
                Object value = field.get(container);
                if (value instanceof BaseVariant) {
                    featureFlagsRepository.addFeatureFlag((BaseVariant) value, name);
                } else if (value instanceof RemoteConfigurationBase) {
                    remoteConfigurationRepository.addRemoteVariable((RemoteConfigurationBase) value, name);
                }
            } catch (IllegalAccessException e) {
                // A failure on one field is logged and the loop continues with the rest.
                Logging.getLogger().error("Failed to register " + name, e);
            }
        }
    }

    public void clearAllContainers() {
        // Removes every registered entry, not only those from one container.
        featureFlagsRepository.clear();
        remoteConfigurationRepository.clear();
    }
}
