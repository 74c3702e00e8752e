/*
 * One experiment read from the configuration. It holds its id, a condition whose string result
 * becomes the value of each flag it names, the names of those flags, and an optional stickiness
 * property.
 */
package io.rollout.experiments;

import java.util.List;

public class ExperimentModel {
    private final String identifier;
    private final String condition;
    private final List<String> flags;
    private final String stickinessProperty;

    public ExperimentModel(String identifier, String condition, List<String> flags, String stickinessProperty) {
        this.identifier = identifier;
        this.condition = condition;
        // Stored as given, not copied.
        this.flags = flags;
        this.stickinessProperty = stickinessProperty;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getCondition() {
        return condition;
    }

    /**
     * The names of the flags this experiment values, such as "ns.flag".
     */
    public List<String> getFlags() {
        return flags;
    }

    /**
     * The custom property whose value is the distinct id in analytics; null when none.
     */
    public String getStickinessProperty() {
        return stickinessProperty;
    }
}
