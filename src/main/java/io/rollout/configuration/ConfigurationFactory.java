/*
 * Turns a configuration Response into a Configuration. It checks the Base64 signature over the
 * data text unless the response is in Roxy mode, then checks that the payload names this
 * application key. It then reads the experiments, target groups and remote variables arrays in
 * order and takes the signed date from the outer envelope.
 */
package io.rollout.configuration;

import io.rollout.experiments.ExperimentModel;
import io.rollout.experiments.TargetGroupModel;
import io.rollout.networking.Response;
import io.rollout.remoteconfiguration.RemoteConfigurationModel;
import io.rollout.security.SignatureVerifier;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads {"data": payload JSON text, "signature": Base64 signature of data, "signed_date"}.
 */
public class ConfigurationFactory {
    private final SignatureVerifier signatureVerifier;
    private final String roxKey;

    public ConfigurationFactory(SignatureVerifier signatureVerifier, String roxKey) {
        this.signatureVerifier = signatureVerifier;
        this.roxKey = roxKey;
    }

    /**
     * @throws org.json.JSONException on bad JSON
     * @throws ParseException on a bad signed_date
     * @throws SecurityException when the signature fails (not checked for a Roxy response) or the
     *                           configuration is for another application
     */
    public Configuration build(Response response) throws ParseException {
        JSONObject json = response.getJSONObject();
        String data = json.getString("data");
        // The signature covers the exact data string before it is parsed, so any change to that
        // text fails verification.
        if (!response.isRoxyMode() && !signatureVerifier.verify(data, json.getString("signature"))) {
            throw new SecurityException("Configuration signature verification failed");
        }
        JSONObject payload = new JSONObject(data);
        // A payload without an application field throws JSONException from getString, not
        // SecurityException.
        if (!roxKey.equals(payload.getString("application"))) {
            throw new SecurityException("Configuration is for another application");
        }

        List<ExperimentModel> experiments = new ArrayList<>();
        // Each experiment needs id, condition and a flags array of strings, and a non-string flag
        // fails the cast. stickinessProperty is optional and becomes null when absent.
        JSONArray items = payload.getJSONArray("experiments");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            List<String> flags = new ArrayList<>();
            for (Object flag : item.getJSONArray("flags")) {
                flags.add((String) flag);
            }
            experiments.add(new ExperimentModel(item.getString("id"), item.getString("condition"), flags,
                    item.optString("stickinessProperty", null)));
        }
        List<TargetGroupModel> targetGroups = new ArrayList<>();
        // targetGroups and remoteVariables must be present even when empty, since getJSONArray
        // throws on a missing key.
        items = payload.getJSONArray("targetGroups");
        for (int i = 0; i < items.length(); i++) {
            targetGroups.add(new TargetGroupModel(items.getJSONObject(i).getString("id"), items.getJSONObject(i).getString("condition")));
        }
        List<RemoteConfigurationModel> remoteVariables = new ArrayList<>();
        items = payload.getJSONArray("remoteVariables");
        for (int i = 0; i < items.length(); i++) {
            remoteVariables.add(new RemoteConfigurationModel(items.getJSONObject(i).getString("name"), items.getJSONObject(i).getString("condition")));
        }
        // The date comes from the envelope beside data, not from the parsed payload.
        return new Configuration(experiments, targetGroups, remoteVariables, signedDate(json));
    }

    /**
     * signed_date, in UTC as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
     */
    static Date signedDate(JSONObject json) throws ParseException {
        // A new formatter is made per call because SimpleDateFormat keeps mutable state. Z is
        // matched as a literal, so UTC is set explicitly and the result never depends on the
        // default zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(json.getString("signed_date"));
    }
}
