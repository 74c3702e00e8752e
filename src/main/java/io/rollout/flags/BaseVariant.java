/*
 * A feature flag that is registered under a name and then given a parser, an experiment, overrides
 * and an impression notifier. Each read merges the caller's context with the global one and takes
 * the first available of override, frozen value, the experiment condition's string result, and the
 * default. It then reports that value to the notifier. Fields are volatile so setup done on one
 * thread is seen by reads on another.
 */
package io.rollout.flags;

import io.rollout.client.Core;
import io.rollout.client.Freeze;
import io.rollout.client.ImpressionNotifier;
import io.rollout.context.Context;
import io.rollout.experiments.ExperimentModel;
import io.rollout.roxx.Parser;

import java.util.List;

/**
 * A feature flag. Its value: an override if there is one; else the value it froze; else its
 * experiment's condition; with no experiment or no result, the default.
 */
public class BaseVariant {
    private final String defaultValue;
    private final List<String> options;
    private final Freeze freeze;
    private volatile String name;
    private volatile Parser parser;
    private volatile ExperimentModel experiment;
    private volatile FlagOverrides overrides;
    private volatile ImpressionNotifier impressionNotifier;
    /**
     * Set only by reads of an UntilLaunch flag, from the first evaluated value whatever its
     * context; cleared by unfreeze.
     */
    private volatile String frozenValue;

    public BaseVariant(String defaultValue, List<String> options, Freeze freeze) {
        this.defaultValue = defaultValue;
        this.options = options;
        this.freeze = freeze;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getDefaultValue() {
        return defaultValue;
    }

    List<String> getOptions() {
        return options;
    }

    void setForEvaluation(Parser parser, ExperimentModel experiment, FlagOverrides overrides, ImpressionNotifier impressionNotifier) {
        this.parser = parser;
        this.experiment = experiment;
        this.overrides = overrides;
        this.impressionNotifier = impressionNotifier;
    }

    void unfreeze(Freeze freeze) {
        // Only a matching freeze kind clears the value, so unfreezing with None leaves an
        // UntilLaunch flag frozen.
        if (this.freeze == freeze) {
            frozenValue = null;
        }
    }

    /**
     * Reads the value for the given context over the global one, and fires an impression.
     */
    public String getValue(Context context) {
        Context merged = withGlobalContext(context);
        // An override is never frozen, so once it is removed the frozen or evaluated value
        // returns.
        String value = overrides != null ? overrides.getOverride(name) : null;
        if (value == null) {
            value = frozenValue;
        }
        if (value == null) {
            // With no experiment, or a condition that yields no string, the default is used.
            String evaluated = experiment == null ? null : parser.evaluateExpression(experiment.getCondition(), merged).stringValue();
            value = evaluated != null ? evaluated : defaultValue;
            if (freeze == Freeze.UntilLaunch) {
                frozenValue = value;
            }
        }
        if (impressionNotifier != null) {
            // Fired on every read, including overridden and frozen ones, with the merged context.
            impressionNotifier.onImpression(new Impression(new Impression.ReportingValue(name, value), experiment, merged));
        }
        return value;
    }

    /**
     * The given context's keys first, then those of Core.getContext().
     */
    public static Context withGlobalContext(final Context context) {
        return new Context() {
            @Override
            public Object get(String key) {
                // Both contexts are consulted per key at lookup time, so later changes to either
                // show. A key whose value is null falls through to the global context.
                Object value = context != null ? context.get(key) : null;
                Context global = Core.getContext();
                return value != null || global == null ? value : global.get(key);
            }
        };
    }
}
