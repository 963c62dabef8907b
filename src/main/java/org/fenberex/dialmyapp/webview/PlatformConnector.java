/*
 * Collects values shared with the web view into the public sharedProps JSON: the default locale
 * string and its language (for example "en_US" and "en"), user data JSON built from the
 * application and location, and hasGA set to true.
 */
package org.fenberex.dialmyapp.webview;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.userdata.UserData;

public class PlatformConnector {
    public final JSONObject sharedProps = new JSONObject();

    public PlatformConnector(BaseApplication application, JSONObject location) {
        final Locale locale = Locale.getDefault();

        setSharedProp("locale", locale.toString());
        setSharedProp("lang",   locale.getLanguage());
        setSharedProp("userData", new UserData(application, location).toJson(true, true));
        setSharedProp("hasGA", true);
    }

    /**
     * A failed put is ignored, so a rejected value simply leaves the property unset.
     */
    public void setSharedProp(String name, Object val) {
        try {
            sharedProps.put(name, val);
        } catch (JSONException ignore) {
        }
    }
}
