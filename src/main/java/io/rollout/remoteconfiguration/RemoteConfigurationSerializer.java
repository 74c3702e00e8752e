/*
 * Describes a remote variable as JSON with its name, the simple class name of its default as its
 * type, and the default itself.
 */
package io.rollout.remoteconfiguration;

import org.json.JSONObject;

public class RemoteConfigurationSerializer {
    public JSONObject serialize(RemoteConfigurationBase variable) {
        JSONObject json = new JSONObject();
        json.put("name", variable.getName());
        // For example "Integer" or "Boolean".
        json.put("type", variable.getDefaultValue().getClass().getSimpleName());
        json.put("defaultValue", variable.getDefaultValue());
        return json;
    }
}
