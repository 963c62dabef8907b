package org.fenberex.dialmyapp.activities;

import android.os.Bundle;

/**
 * Profile screen of an intercepted call; the page gets the dialled and original numbers and the
 * profile name.
 */
public class OutgoingCallActivity extends LucyAwareActivity {

    @Override
    protected void afterWebViewCreated() {
        Bundle extras = getIntent().getExtras();
        // Without extras, the page gets none of the call data.
        if (extras != null) {
            platformConnector.setSharedProp("outgoingNumber", extras.getString("contact_point"));
            platformConnector.setSharedProp("originalPhoneNumber", extras.getString("originalPhoneNumber"));
            platformConnector.setSharedProp("profile", extras.getString("profile json"));
        }
        // The props are set before super.afterWebViewCreated, so they are already in place when it
        // runs.
        super.afterWebViewCreated();
    }
}
