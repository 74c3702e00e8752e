/*
 * Whether a flag or variable keeps the first value it read.
 */
package io.rollout.client;

public enum Freeze {
    /**
     * The value is evaluated on every read.
     */
    None,
    /**
     * The first value read is kept until the flag or variable is unfrozen.
     */
    UntilLaunch
}
