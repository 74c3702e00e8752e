/*
 * Caller's factory for the flags and remote variables that DynamicAPI creates when a lookup
 * misses; DynamicAPI registers whatever is returned under the requested name.
 */
package io.rollout.client;

import io.rollout.flags.BaseVariant;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;

import java.util.List;

/**
 * Implemented by the caller: creates the flags and remote variables that the dynamic API is asked
 * for by a name that nothing registered.
 */
public interface EntitiesProvider {
    BaseVariant createFlag(String defaultValue, List<String> options);

    <T> RemoteConfigurationBase<T> createRemoteConfiguration(T defaultValue);
}
