/*
 * Reads internal switches and numbers by evaluating the matching experiment's condition with a
 * null context.
 */
package io.rollout.flags;

/**
 * The library's own switches (rox.internal.*), valued by the configuration's experiments that name
 * them, not by registered flags.
 */
public class InternalFlags {
    private FeatureFlagsSetter featureFlagsSetter;

    /**
     * Must be called before isEnabled or getNumber, which use the setter without checking it.
     */
    public void setFeatureFlagsSetter(FeatureFlagsSetter featureFlagsSetter) {
        this.featureFlagsSetter = featureFlagsSetter;
    }

    public boolean isEnabled(String name) {
        // Only the exact string "true" enables; null and any other value give false.
        return "true".equals(featureFlagsSetter.evaluate(name, null));
    }

    /**
     * The value as a whole number; 0 when absent or not a number.
     */
    public long getNumber(String name) {
        try {
            // A null result also ends at 0, because Long.parseLong(null) throws
            // NumberFormatException.
            return Long.parseLong(featureFlagsSetter.evaluate(name, null));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
