/*
 * Immutable pair of a remote variable name and its condition text. The setter matches the name
 * exactly.
 */
package io.rollout.remoteconfiguration;

/**
 * A remote variable as the configuration gives it: its name and the condition that values it.
 */
public class RemoteConfigurationModel {
    private final String name;
    private final String condition;

    public RemoteConfigurationModel(String name, String condition) {
        this.name = name;
        this.condition = condition;
    }

    public String getName() {
        return name;
    }

    public String getCondition() {
        return condition;
    }
}
