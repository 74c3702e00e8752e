/*
 * Immutable record handed out when a flag is read, pairing the reported name and value with the
 * experiment and context behind it.
 */
package io.rollout.flags;

import io.rollout.context.Context;
import io.rollout.experiments.ExperimentModel;

/**
 * One read of a flag: the value it gave, the experiment behind it (null when none) and the context.
 */
public class Impression {
    /**
     * Name and value as they are reported, stored as given.
     */
    public static class ReportingValue {
        private final String name;
        private final String value;

        public ReportingValue(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    private final ReportingValue value;
    private final ExperimentModel experiment;
    private final Context context;

    public Impression(ReportingValue value, ExperimentModel experiment, Context context) {
        this.value = value;
        this.experiment = experiment;
        this.context = context;
    }

    public ReportingValue getValue() {
        return value;
    }

    public ExperimentModel getExperiment() {
        return experiment;
    }

    /**
     * Returns the same field as getExperiment.
     */
    public ExperimentModel getExperimentModel() {
        return experiment;
    }

    public Context getContext() {
        return context;
    }
}
