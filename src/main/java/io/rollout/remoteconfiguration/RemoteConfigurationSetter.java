/*
 * Keeps the latest list of configuration models and gives each registered variable the condition
 * of the model with its name. This happens for every variable when a new list arrives, and for
 * each variable the repository announces as added.
 */
package io.rollout.remoteconfiguration;

import io.rollout.client.Freeze;
import io.rollout.events.Pubsub;
import io.rollout.roxx.Parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Gives every remote variable, those added later included, the condition the configuration has
 * for its name, or none.
 */
public class RemoteConfigurationSetter {
    private final RemoteConfigurationRepository repository;
    private final Parser parser;
    private volatile List<RemoteConfigurationModel> models = new ArrayList<>();

    public RemoteConfigurationSetter(RemoteConfigurationRepository repository, Parser parser, Pubsub<RemoteConfigurationBase> pubsub) {
        this.repository = repository;
        this.parser = parser;
        pubsub.addListener(RemoteConfigurationRepository.remoteVariableAddedEvent, new Pubsub.Listener() {
            @Override
            public void onEventReceived(String event, Object message) {
                set((RemoteConfigurationBase) message);
            }
        });
    }

    public void setForRemoteVariables(List<RemoteConfigurationModel> models) {
        // Replaced before the loop, so a variable added meanwhile is set from the new list.
        this.models = models;
        for (RemoteConfigurationBase variable : repository.getAllRemoteVariables().values()) {
            set(variable);
        }
    }

    private void set(RemoteConfigurationBase variable) {
        String condition = null;
        // No break: when several models share a name, the last one in the list wins, unlike the
        // flag setter, which takes the first match.
        for (RemoteConfigurationModel model : models) {
            if (model.getName().equals(variable.getName())) {
                condition = model.getCondition();
            }
        }
        // With no matching model the condition is null, which makes the variable return its
        // default.
        variable.setCondition(parser, condition);
    }

    public void unfreeze(Collection<RemoteConfigurationBase> variables, Freeze freeze) {
        for (RemoteConfigurationBase variable : variables) {
            variable.unfreeze(freeze);
        }
    }
}
