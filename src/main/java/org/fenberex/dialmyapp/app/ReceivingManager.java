package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps broadcast actions to receivers. Registration is only possible while configuring, because
 * postConfigure makes the map unmodifiable.
 */
public class ReceivingManager extends Subsystem {
    private Map<String, List<Receiver>> actionMap = new HashMap<String, List<Receiver>>();

    public ReceivingManager(Context app) {
        super(app, "ReceivingManager");
    }

    public void onReceive(AppReceiver appReceiver, Intent intent) {
        String action = intent.getAction();
        // Actions with no registered receiver are ignored.
        List<Receiver> receivers = actionMap.get(action);
        if(receivers != null) {
          // Receivers run in registration order, so one receiver's exception stops the rest.
          for (Receiver receiver : receivers) {
              receiver.onReceive(this, appReceiver, intent);
          }
        }
    }

    @Override
    protected void configure() {
        super.configure();
        // Each receiving subsystem registers here during this manager's configure.
        for (Subsystem subsystem : application.subsystems) {
            if(subsystem instanceof ReceivingSubsystem) {
                ReceivingSubsystem receivingSubsystem = (ReceivingSubsystem) subsystem;
                receivingSubsystem.configureReceivers();
            }
        }
    }

    @Override
    protected void postConfigure() {
        // From here on, registering a new action throws UnsupportedOperationException. The lists
        // inside the map stay mutable.
        actionMap = Collections.unmodifiableMap(actionMap);
    }

    public void registerReceiver(String action, Receiver receiver) {
        List<Receiver> list = actionMap.get(action);
        if(list == null) {
          list = new ArrayList<Receiver>();
          actionMap.put(action, list);
        }
        // Duplicates are not checked, so registering the same receiver twice makes it run twice.
        list.add(receiver);
    }

    public void registerReceiver(List<String> actions, Receiver receiver) {
        for (String action : actions) {
            registerReceiver(action,receiver);
        }
    }
}
