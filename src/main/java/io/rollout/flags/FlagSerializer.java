/*
 * Turns a flag into a JSON object holding its name, default value and options array.
 */
package io.rollout.flags;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlagSerializer {
    public JSONObject serialize(BaseVariant flag) {
        JSONObject json = new JSONObject();
        json.put("name", flag.getName());
        json.put("defaultValue", flag.getDefaultValue());
        json.put("options", new JSONArray(flag.getOptions()));
        return json;
    }
}
