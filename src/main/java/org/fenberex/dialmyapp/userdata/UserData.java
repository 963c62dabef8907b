package org.fenberex.dialmyapp.userdata;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.phone.PhoneManager;

/**
 * What the SDK knows of its user, for the pages, the chat and the user data report.
 */
public class UserData {
    private final BaseApplication application;
    private final JSONObject location;

    public UserData(Context context) {
        this(context, null);
    }

    /**
     * @param location extra data about where the user came from (e.g. the push that opened the page)
     */
    public UserData(Context context, JSONObject location) {
        // Keeps the application instance rather than the given context.
        this.application = InjectingRef.getApplicationInstance(context);
        this.location = location;
    }

    /**
     * {phones[], emails[]}; e-mails only when withEmails.
     */
    public JSONObject getMe(boolean withEmails) {
        return application.get(PhoneManager.class).getAccountData(withEmails).toJson(true, application);
    }

    public SIM getSim() {
        return application.get(SIM.class);
    }

    public JSONObject toJson(boolean withMe, boolean withSim) {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", DeviceIdUtil.getDeviceId(application));
            // The report always asks for e-mails here, whatever getMe is given elsewhere.
            if (withMe) json.put("me", getMe(true));
            if (withSim) json.put("sim", getSim().toJson());
            // location is added only when given. A JSONException stops the filling and keeps the
            // fields put before it.
            if (location != null) json.put("location", location);
        } catch (JSONException ignore) {
        }
        return json;
    }
}
