/*
 * Looks up a flag or remote variable by name in its repository. On a miss it creates one through
 * the EntitiesProvider and registers it, then evaluates it with the given context.
 */
package io.rollout.client;

import io.rollout.context.Context;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.remoteconfiguration.RemoteConfigurationRepository;

import java.util.List;

/**
 * Reads flags and remote variables by name. An unknown name is created through the provider and
 * registered under that name, so the next fetch declares it and its experiment applies.
 */
public class DynamicAPI {
    private final FeatureFlagsRepository featureFlagsRepository;
    private final RemoteConfigurationRepository remoteConfigurationRepository;
    private final EntitiesProvider entitiesProvider;

    public DynamicAPI(FeatureFlagsRepository featureFlagsRepository, RemoteConfigurationRepository remoteConfigurationRepository, EntitiesProvider entitiesProvider) {
        this.featureFlagsRepository = featureFlagsRepository;
        this.remoteConfigurationRepository = remoteConfigurationRepository;
        this.entitiesProvider = entitiesProvider;
    }

    public String getValue(String name, String defaultValue, List<String> options, Context context) {
        BaseVariant flag = featureFlagsRepository.getFeatureFlagByName(name);
        // defaultValue and options are used only when the flag is created; later calls with other
        // defaults get the flag already registered.
        if (flag == null) {
            flag = entitiesProvider.createFlag(defaultValue, options);
            featureFlagsRepository.addFeatureFlag(flag, name);
        }
        // The flag's getValue applies overrides, freezing and the global context, and fires an
        // impression.
        return flag.getValue(context);
    }

    @SuppressWarnings("unchecked")
    public <T> T getRemoteVariableValue(String name, T defaultValue, Context context) {
        // Precondition: any variable already registered under this name must hold a T, since the
        // cast is unchecked.
        RemoteConfigurationBase<T> variable = remoteConfigurationRepository.getAllRemoteVariables().get(name);
        if (variable == null) {
            variable = entitiesProvider.createRemoteConfiguration(defaultValue);
            remoteConfigurationRepository.addRemoteVariable(variable, name);
        }
        return variable.getValue(context);
    }
}
