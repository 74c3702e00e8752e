/*
 * Holds a remote variable's default and freeze mode, together with the condition and parser set
 * from outside, and computes its value on each read. A value computed under Freeze.UntilLaunch is
 * cached until unfreeze is called with that same freeze.
 */
package io.rollout.remoteconfiguration;

import io.rollout.client.Freeze;
import io.rollout.context.Context;
import io.rollout.flags.BaseVariant;
import io.rollout.roxx.Parser;

/**
 * A remote variable of String, Integer, Double or Boolean. Its value is its condition's result
 * converted to the default value's type; with no condition, or a result that does not convert, the
 * default.
 */
public class RemoteConfigurationBase<T> {
    private final T defaultValue;
    private final Freeze freeze;
    private volatile String name;
    private volatile Parser parser;
    private volatile String condition;
    private volatile T frozenValue;

    public RemoteConfigurationBase(T defaultValue, Freeze freeze) {
        this.defaultValue = defaultValue;
        this.freeze = freeze;
    }

    public String getName() {
        return name;
    }

    /**
     * Package-private: only the repository and setter in this package set names and conditions.
     */
    void setName(String name) {
        this.name = name;
    }

    T getDefaultValue() {
        return defaultValue;
    }

    /**
     * A null condition makes getValue return the default.
     */
    void setCondition(Parser parser, String condition) {
        this.parser = parser;
        this.condition = condition;
    }

    void unfreeze(Freeze freeze) {
        // Compared by identity, so unfreezing with another freeze leaves the cached value in
        // place.
        if (this.freeze == freeze) {
            frozenValue = null;
        }
    }

    public T getValue(Context context) {
        T value = frozenValue;
        // A null cache means nothing is frozen yet, so a null result is never cached and is
        // computed again on each read.
        if (value == null) {
            String evaluated = condition == null ? null
                    : parser.evaluateExpression(condition, BaseVariant.withGlobalContext(context)).stringValue();
            // Example: with an Integer default, a result of "5" gives 5, while "5.5" throws in
            // convert and gives the default.
            value = evaluated == null ? defaultValue : convert(evaluated);
            if (freeze == Freeze.UntilLaunch) {
                frozenValue = value;
            }
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private T convert(String text) {
        try {
            if (defaultValue instanceof Integer) {
                return (T) Integer.valueOf(text);
            }
            if (defaultValue instanceof Double) {
                return (T) Double.valueOf(text);
            }
            // Boolean.valueOf never throws: "TRUE" gives true, and any other text gives false, not
            // the default.
            return (T) (defaultValue instanceof Boolean ? Boolean.valueOf(text) : text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
