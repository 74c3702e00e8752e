/*
 * isInTargetGroup checks this first, before evaluating a group's condition.
 */
package io.rollout.experiments;

/**
 * Handed in by the caller: the target groups this device was linked to.
 */
public interface TargetGroupLinkArchiver {
    boolean isLinked(String targetGroupId);
}
