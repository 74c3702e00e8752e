/*
 * Computes an MD5 fingerprint of the app's current state and keeps it current as that state
 * changes. The constructor subscribes to additions and clears of flags, remote variables and
 * custom properties. Each event recomputes the hash from selected device properties plus
 * name-sorted JSON of all three repositories. toString returns the most recent hash, and
 * getQueryStringParts packages that hash with the same JSON and the list of contributing property
 * types.
 */
package io.rollout.configuration;

import io.rollout.client.Settings;
import io.rollout.events.Pubsub;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FlagSerializer;
import io.rollout.hashing.MD5;
import io.rollout.logging.Logging;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.remoteconfiguration.RemoteConfigurationRepository;
import io.rollout.remoteconfiguration.RemoteConfigurationSerializer;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.DeviceProperties.PropertyType;
import io.rollout.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BUID {
    /**
     * Order matters: these types are read from the device properties in this order when hashing,
     * and the same order is sent as the generator list, so reordering changes every hash.
     */
    private static PropertyType[] buidGenerators = {
            PropertyType.PLATFORM,
            PropertyType.APP_KEY,
            PropertyType.LIB,
            PropertyType.API,
            PropertyType.FEATURE_FLAGS,
            PropertyType.CUSTOM_PROPERTIES,
            PropertyType.REMOTE_VARIABLES
    };

    private final FeatureFlagsRepository flagsRepository;
    private final CustomPropertiesRepository customPropertiesRepository;
    private final RemoteConfigurationRepository remoteConfigurationRepository;
    private final DeviceProperties deviceProperties;
    /**
     * Last computed hash; each computeBuid call replaces it.
     */
    private String buid;
    private final Settings settings;

    public BUID(DeviceProperties deviceProperties, FeatureFlagsRepository flagsRepository,
                CustomPropertiesRepository customPropertiesRepository, RemoteConfigurationRepository remoteConfigurationRepository, Settings settings,
                Pubsub<BaseVariant> flagsPubsub, Pubsub<RemoteConfigurationBase> remoteVariablesPubsub) {
        this.deviceProperties = deviceProperties;
        this.flagsRepository = flagsRepository;
        this.customPropertiesRepository = customPropertiesRepository;
        this.remoteConfigurationRepository = remoteConfigurationRepository;
        this.settings = settings;

        // Each listener ignores the event payload and recomputes the whole hash, so any add or
        // clear in any of the three repositories yields a fresh value.
        flagsPubsub.addListener(FeatureFlagsRepository.flagAddedEvent, new Pubsub.Listener() {
            @Override
            public void onEventReceived(String event, Object message) {
                computeBuid();
            }
        });

        remoteVariablesPubsub.addListener(RemoteConfigurationRepository.remoteVariableAddedEvent, new Pubsub.Listener() {
            @Override
            public void onEventReceived(String event, Object message) {
                computeBuid();
            }
        });

        remoteVariablesPubsub.addListener(RemoteConfigurationRepository.remoteVariablesClearedEvent, new Pubsub.Listener() {
            @Override
            public void onEventReceived(String event, Object message) {
                computeBuid();
            }
        });

        flagsPubsub.addListener(FeatureFlagsRepository.flagsCleared, new Pubsub.Listener() {
            @Override
            public void onEventReceived(String event, Object message) {
                computeBuid();
            }
        });

        customPropertiesRepository.subscribeToPropsCleared(new CustomPropertiesRepository.ClearListener() {
            @Override
            public void cleared() {
                computeBuid();
            }
        });

        customPropertiesRepository.subscribeToPropertyAdded(new CustomPropertiesRepository.Listener() {
            @Override
            public void propertyAdded() {
                computeBuid();
            }
        });

        // Computes once up front so toString has a value even if no event ever fires.
        computeBuid();
    }

    @Override
    public String toString() {
        // Returns the hash itself, so getQueryStringParts and logging share the same value.
        return buid;
    }

    /**
     * The three JSON strings are rebuilt on each call rather than reused from the last hash
     * computation.
     */
    public Map<String, String> getQueryStringParts() {
        Map<String, String> queryParts = new HashMap<>();

        queryParts.put(PropertyType.FEATURE_FLAGS.toString(), flagsJson());
        queryParts.put(PropertyType.REMOTE_VARIABLES.toString(), remoteVariablesJson());
        queryParts.put(PropertyType.CUSTOM_PROPERTIES.toString(), customPropertiesJson());

        List<String> keys = new ArrayList<>();
        for (PropertyType propertyType : buidGenerators) {
            keys.add(propertyType.toString());
        }
        // Joins the seven generator type names with commas in array order, telling the receiver
        // which fields fed the hash.
        queryParts.put(PropertyType.buidGeneratorsList.toString(), StringUtils.join(",", keys));
        queryParts.put(PropertyType.BUID.toString(), toString());

        return queryParts;
    }

    private void computeBuid() {
        Map<String, String> allProperties = deviceProperties.getAllProperties();

        List<String> buidParts = new ArrayList<>();
        for (int i = 0; i < buidGenerators.length; i++) {
            // Device properties missing from the map are skipped, so they add no empty segment to
            // the joined string.
            String property = allProperties.get(buidGenerators[i].toString());
            if (property != null) {
                buidParts.add(property);
            }
        }

        // Appended in this fixed order after the device values. With no flags, custom properties
        // or remote variables, each part is "[]", so the hashed text ends in "|[]|[]|[]".
        buidParts.add(flagsJson());
        buidParts.add(customPropertiesJson());
        buidParts.add(remoteVariablesJson());

        buid = MD5.hash(StringUtils.join("|", buidParts));
    }

    private String flagsJson() {
        // Names are sorted so that the serialized array, and therefore the hash, does not depend
        // on the map's iteration order.
        String[] names = Collections.list(flagsRepository.getAllFlags().keys()).toArray(new String[]{});
        Arrays.sort(names);
        JSONArray flagsArray = new JSONArray();
        FlagSerializer serializer = new FlagSerializer();
        try {
            for (int i = 0; i < names.length; i++) {
                // Writes by index; if one flag fails to serialize, the loop stops, and the flags
                // already written are still returned.
                flagsArray.put(i, serializer.serialize(flagsRepository.getFeatureFlagByName(names[i])));
            }
        } catch (JSONException e) {
            Logging.getLogger().error("Failed to serialize Feature Flags: ", e);
        }
        return flagsArray.toString();
    }

    private String remoteVariablesJson() {
        List<RemoteConfigurationBase> variables = new ArrayList<>(remoteConfigurationRepository.getAllRemoteVariables().values());

        // Sorted by name for the same order-independence as the flags.
        Collections.sort(variables, new Comparator<RemoteConfigurationBase>() {
            @Override
            public int compare(RemoteConfigurationBase lhs, RemoteConfigurationBase rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        RemoteConfigurationSerializer serializer = new RemoteConfigurationSerializer();
        JSONArray variablesJsonArray = new JSONArray();
        try {
            for (RemoteConfigurationBase variable : variables) {
                // A serialization failure ends the loop, leaving the variables serialized so far
                // in the returned array.
                variablesJsonArray.put(serializer.serialize(variable));
            }

        } catch (JSONException e) {
            Logging.getLogger().error("Failed to serialize remote Variable: ", e);
        }

        return variablesJsonArray.toString();
    }

    private String customPropertiesJson() {
        List<CustomProperty> customProperties = new ArrayList<>(customPropertiesRepository.getAllProperties().values());
        Collections.sort(customProperties, new Comparator<CustomProperty>() {
            @Override
            public int compare(CustomProperty lhs, CustomProperty rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        JSONArray propertiesJsonArray = new JSONArray();
        try {
            for (CustomProperty property : customProperties) {
                // Only name, type and external type are included, never the property's value. This
                // part of the hash therefore changes when properties are registered or retyped,
                // but not when their values change.
                JSONObject propertyJsonObject = new JSONObject();
                propertyJsonObject.put("name", property.getName());
                propertyJsonObject.put("type", property.getType().toString());
                propertyJsonObject.put("externalType", property.getExternalType());

                propertiesJsonArray.put(propertyJsonObject);
            }
        } catch (JSONException e) {
            Logging.getLogger().error("Failed to serialize custom properties: ", e);
        }

        return propertiesJsonArray.toString();
    }
}
