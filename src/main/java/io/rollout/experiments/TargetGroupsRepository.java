/*
 * Indexes target groups by id for isInTargetGroup, replacing the whole set at once.
 */
package io.rollout.experiments;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TargetGroupsRepository {
    private volatile Map<String, TargetGroupModel> targetGroups = new HashMap<>();

    public void setTargetGroups(List<TargetGroupModel> targetGroups) {
        Map<String, TargetGroupModel> byId = new HashMap<>();
        for (TargetGroupModel targetGroup : targetGroups) {
            byId.put(targetGroup.getId(), targetGroup);
        }
        // The map is built first and then published through the volatile field, so readers see the
        // old or the new set, never a partial one; a repeated id keeps the last entry.
        this.targetGroups = byId;
    }

    public TargetGroupModel getTargetGroup(String id) {
        return targetGroups.get(id);
    }
}
