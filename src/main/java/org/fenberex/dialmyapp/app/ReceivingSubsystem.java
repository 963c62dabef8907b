package org.fenberex.dialmyapp.app;

import android.content.Context;

import java.util.List;

/**
 * Base class for subsystems that register broadcast receivers on the ReceivingManager from
 * configureReceivers.
 */
public class ReceivingSubsystem extends Subsystem {
    protected ReceivingManager receivingManager;

    public ReceivingSubsystem(Context app, String name) {
        super(app, name);
    }

    protected void registerReceiver(String action, Receiver receiver) {
        // receivingManager must be set before configureReceivers runs.
        receivingManager.registerReceiver(action, receiver);
    }

    protected void registerReceiver(List<String> actions, Receiver receiver) {
        receivingManager.registerReceiver(actions, receiver);
    }

    protected void configureReceivers() {
    }
}
