/*
 * Registers remote variables by name in a concurrent map and publishes an event on each addition
 * and on clear, in the same way as the flag repository. Namespace queries reuse the flags' rule,
 * matching the text before the last dot of the name.
 */
package io.rollout.remoteconfiguration;

import io.rollout.events.Pubsub;
import io.rollout.flags.FeatureFlagsRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteConfigurationRepository {
    public static final String remoteVariableAddedEvent = "remoteVariableAdded";
    public static final String remoteVariablesClearedEvent = "remoteVariablesCleared";

    private final Map<String, RemoteConfigurationBase> variables = new ConcurrentHashMap<>();
    private final Pubsub<RemoteConfigurationBase> pubsub;

    public RemoteConfigurationRepository(Pubsub<RemoteConfigurationBase> pubsub) {
        this.pubsub = pubsub;
    }

    public void addRemoteVariable(RemoteConfigurationBase variable, String name) {
        // The name is set before the put and the publish, so listeners always see a named
        // variable.
        variable.setName(name);
        // A name already taken replaces the old variable, with no event for the old one.
        variables.put(name, variable);
        pubsub.publish(remoteVariableAddedEvent, variable);
    }

    public Map<String, RemoteConfigurationBase> getAllRemoteVariables() {
        return variables;
    }

    /**
     * All variables when namespace is null; else those of that namespace, as for flags.
     */
    public Collection<RemoteConfigurationBase> getRemoteVariablesForNamespace(String namespace) {
        List<RemoteConfigurationBase> found = new ArrayList<>();
        for (RemoteConfigurationBase variable : variables.values()) {
            if (FeatureFlagsRepository.inNamespace(variable.getName(), namespace)) {
                found.add(variable);
            }
        }
        return found;
    }

    public void clear() {
        variables.clear();
        // The cleared event carries no message.
        pubsub.publish(remoteVariablesClearedEvent, null);
    }
}
