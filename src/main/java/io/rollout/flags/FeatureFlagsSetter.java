/*
 * Attaches to each flag the first experiment whose flag list contains the flag's name, both when a
 * new experiment list arrives and whenever the repository announces a new flag. The experiment
 * list is swapped as a whole in a volatile field, so a flag registered during or after a swap is
 * set from whichever list is current at that moment. It also evaluates an experiment's condition
 * directly by flag name, without a registered flag, and releases frozen flag values for a given
 * freeze.
 */
package io.rollout.flags;

import io.rollout.client.Freeze;
import io.rollout.client.ImpressionNotifier;
import io.rollout.context.Context;
import io.rollout.events.Pubsub;
import io.rollout.experiments.ExperimentModel;
import io.rollout.roxx.Parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Gives every flag, those added later included, the experiment that names it, or none.
 */
public class FeatureFlagsSetter {
    private final FeatureFlagsRepository featureFlagsRepository;
    private final FlagOverrides overrides;
    private final Parser parser;
    private final ImpressionNotifier impressionNotifier;
    /**
     * Stored as given, not copied, and read by experimentFor on every lookup.
     */
    private volatile List<ExperimentModel> experiments = new ArrayList<>();

    public FeatureFlagsSetter(FeatureFlagsRepository featureFlagsRepository, FlagOverrides overrides, Parser parser,
                              Pubsub<BaseVariant> variantsPubsub, ImpressionNotifier impressionNotifier) {
        this.featureFlagsRepository = featureFlagsRepository;
        this.overrides = overrides;
        this.parser = parser;
        this.impressionNotifier = impressionNotifier;
        // Registered in the constructor, so every flag added afterwards gets its experiment as
        // soon as it is announced.
        variantsPubsub.addListener(FeatureFlagsRepository.flagAddedEvent, new Pubsub.Listener() {
            @Override
            public void onEventReceived(String event, Object message) {
                set((BaseVariant) message);
            }
        });
    }

    public void setForExperiments(List<ExperimentModel> experiments) {
        // The list is replaced before the loop, so flags announced concurrently also pick up the
        // new experiments.
        this.experiments = experiments;
        for (BaseVariant flag : featureFlagsRepository.getAllFlags().values()) {
            set(flag);
        }
    }

    private void set(BaseVariant flag) {
        flag.setForEvaluation(parser, experimentFor(flag.getName()), overrides, impressionNotifier);
    }

    private ExperimentModel experimentFor(String flagName) {
        // The first match wins: if two experiments both list "checkout", the one earlier in the
        // list is used.
        for (ExperimentModel experiment : experiments) {
            if (experiment.getFlags().contains(flagName)) {
                return experiment;
            }
        }
        return null;
    }

    /**
     * The value that the experiment naming flagName gives for the context, whether or not such a
     * flag is registered; null when no experiment names it.
     */
    public String evaluate(String flagName, Context context) {
        ExperimentModel experiment = experimentFor(flagName);
        return experiment == null ? null : parser.evaluateExpression(experiment.getCondition(), context).stringValue();
    }

    public void unfreezeFlags(Collection<BaseVariant> flags, Freeze freeze) {
        for (BaseVariant flag : flags) {
            flag.unfreeze(freeze);
        }
    }

    public FlagOverrides getOverrides() {
        return overrides;
    }
}
