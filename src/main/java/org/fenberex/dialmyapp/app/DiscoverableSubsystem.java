/*
 * Base for subsystems that DiscoveryManager visits: the default hooks add no capabilities, ignore
 * other packages' data and package replacement, and report not leader and no package.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.os.Bundle;

public class DiscoverableSubsystem extends ReceivingSubsystem{
    public DiscoverableSubsystem(Context app, String name) {
        super(app, name);
    }

    protected void fillCapabilities(Bundle bundle) {

    }

    public void onPackageReplaced() {
    }

    protected void onReceivedOtherData(Bundle bundle) {
    }

    public boolean isLeader(){
        return false;
    }

    public String getMyPackage(){
        return null;
    }
}
