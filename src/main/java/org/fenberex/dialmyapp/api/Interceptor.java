/*
 * Holds an Intent with an optional country code and converts it to and from one string, the form
 * DMAController.setCustomInterceptionNumbers stores in its JSON map.
 */
package org.fenberex.dialmyapp.api;

import android.content.Intent;

import java.net.URISyntaxException;

public class Interceptor {

    private Intent intent;
    private String countryCode;

    public Interceptor(Intent intent, String countryCode) {
        this.intent = intent;
        this.countryCode = countryCode;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public String toString() {
        // Null and empty codes both become "NULL", so after fromString either one comes back as
        // null.
        String nation = this.getCountryCode();
        if (nation == null || nation.equals("")) {
            nation = "NULL";
        }
        return intent.toUri(Intent.URI_INTENT_SCHEME) + ":" + nation;
    }

    public static Interceptor fromString(String interceptorString) {
        // Splits at the last colon because the intent URI itself contains colons; "...;end:MX"
        // gives country "MX". A string with no colon makes substring throw, and an unparseable URI
        // returns null.
        int index = interceptorString.lastIndexOf(":");
        String intentString = interceptorString.substring(0, index);
        String nation = interceptorString.substring(index + 1);
        if (nation.equalsIgnoreCase("NULL")) {
            nation = null;
        }
        Intent intent = null;
        try {
            intent = Intent.parseUri(intentString, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
        return new Interceptor(intent, nation);
    }
}
