package org.fenberex.dialmyapp.userdata;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collection;

import org.fenberex.dialmyapp.app.DiscoveryManager;

/**
 * Holds constants only. Arrays.asList gives a fixed-size list, so add and remove throw.
 */
public class Constants {
    /**
     * Package and discovery broadcasts, which concern the SDK itself rather than a call.
     */
    public static final Collection<String> ALWAYS_HANDLING_ACTIONS = Arrays.asList(
            Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_REMOVED,
            DiscoveryManager.ORG_MBTE_DIALMYAPP_DISCOVERY, DiscoveryManager.ORG_MBTE_DIALMYAPP_VERSION_RE_INIT);
}
