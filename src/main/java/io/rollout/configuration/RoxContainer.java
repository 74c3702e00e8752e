package io.rollout.configuration;

/**
 * Marks the caller's classes whose BaseVariant and RemoteConfigurationBase fields Core.register adds.
 */
public interface RoxContainer {
}
