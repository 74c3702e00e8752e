/*
 * A target group's id and condition; isInTargetGroup evaluates the condition when the id is found
 * and not linked.
 */
package io.rollout.experiments;

public class TargetGroupModel {
    private final String id;
    private final String condition;

    public TargetGroupModel(String id, String condition) {
        this.id = id;
        this.condition = condition;
    }

    public String getId() {
        return id;
    }

    public String getCondition() {
        return condition;
    }
}
