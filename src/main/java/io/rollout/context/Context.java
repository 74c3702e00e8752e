/*
 * Caller-supplied key lookup that conditions read during one evaluation.
 */
package io.rollout.context;

/**
 * Values that targeting reads for one evaluation, implemented by the caller.
 */
public interface Context {
    Object get(String key);
}
