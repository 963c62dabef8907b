package org.fenberex.dialmyapp.api;

import android.content.Intent;

/**
 * Supplied by the host app: receives the pushes the SDK does not handle itself.
 */
public interface IGCMManager {
    /**
     * Called with the push's intent; the host decides what to do with it.
     */
    void processPush(Intent intent);
}
