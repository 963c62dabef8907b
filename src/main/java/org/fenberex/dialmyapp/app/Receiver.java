package org.fenberex.dialmyapp.app;

import android.content.Intent;

/**
 * Handles a broadcast action registered on the ReceivingManager.
 */
public interface Receiver {
    /**
     * Called with the manager, the receiving AppReceiver and the broadcast intent.
     */
    void onReceive(ReceivingManager receivingManager, AppReceiver appReceiver, Intent intent);
}
