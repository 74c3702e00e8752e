/*
 * The parsed content of one verified configuration: experiments, target groups and remote variable
 * models in payload order, plus the signed date from the envelope. ConfigurationFactory.build
 * creates it. The getters return the stored lists themselves, so a caller's changes show in every
 * later read.
 */
package io.rollout.configuration;

import io.rollout.experiments.ExperimentModel;
import io.rollout.experiments.TargetGroupModel;
import io.rollout.remoteconfiguration.RemoteConfigurationModel;

import java.util.Date;
import java.util.List;

public class Configuration {
    private final List<ExperimentModel> experiments;
    private final List<TargetGroupModel> targetGroups;
    private final List<RemoteConfigurationModel> remoteVariables;
    private final Date signedDate;

    public Configuration(List<ExperimentModel> experiments, List<TargetGroupModel> targetGroups,
                         List<RemoteConfigurationModel> remoteVariables, Date signedDate) {
        this.experiments = experiments;
        this.targetGroups = targetGroups;
        this.remoteVariables = remoteVariables;
        this.signedDate = signedDate;
    }

    public List<ExperimentModel> getExperiments() {
        return experiments;
    }

    public List<TargetGroupModel> getTargetGroups() {
        return targetGroups;
    }

    public List<RemoteConfigurationModel> getRemoteVariables() {
        return remoteVariables;
    }

    public Date getSignedDate() {
        return signedDate;
    }
}
