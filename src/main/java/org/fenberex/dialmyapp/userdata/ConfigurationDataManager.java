package org.fenberex.dialmyapp.userdata;

import android.content.Context;
import android.text.format.DateUtils;


import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.Subsystem;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.netconnection.responseparsers.JsonResponseParser;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Fetches this client's settings from the API server (server hosts, update periods, feature
 * switches, owner number patterns...) and stores them in the default preferences, where the SDK
 * reads them; then applies the new update periods to the periodic jobs.
 */
public class ConfigurationDataManager extends ValueReportingSubsystem {
    public static final String NAME = "ConfigurationDataManager";
    /**
     * One day, used until the server sends a period of its own.
     */
    public static final Long DEFAULT_UPDATE_PERIOD = DateUtils.DAY_IN_MILLIS;
    private static final String URL = "/phone.config";
    private static final String KEY_CLIENT_IN_SCOPE = "DMA_CLIENT_IN_SCOPE";

    public ConfigurationDataManager(Context app) {
        super(app, NAME, URL);
    }

    /**
     * False when the server said this client is outside the service; company data is then not
     * synced.
     */
    public static boolean isClientInScope(Context context) {
        // Defaults to true, so a client counts as in scope until the server says otherwise.
        return new PreferencesHolder(context).getBoolean(KEY_CLIENT_IN_SCOPE, true);
    }

    @Override
    protected Long getDefaultUpdatePeriod() {
        return DEFAULT_UPDATE_PERIOD;
    }

    @Override
    protected Object wantToSend() {
        JSONObject query = new JSONObject();
        try {
            // A failure is only logged, and the query is still sent with whatever fields were put.
            query.put("me", DeviceIdUtil.getDeviceId(application)).put("package", BaseApplication.getPackageForNetwork(application));
        } catch (Exception e) {
            e(e);
        }
        return wantToSend(query.toString());
    }

    @Override
    protected boolean doSend(Object query) throws Exception {
        NetRequestData request = new NetRequestData(RequestMethod.POST, url);
        request.setBody((String) query);
        request.setParser(new JsonResponseParser());
        // A null body returns false and leaves the stored settings and periods as they were.
        JSONObject settings = (JSONObject) netConnection.runSyncTask(request).getBody();
        if (settings == null) return false;
        // The settings are stored before the periods are reapplied, so each subsystem reads the
        // new server values.
        phoneUtils.parseConfig(settings);
        for (Subsystem subsystem : application.subsystems) {
            if (subsystem instanceof ValueReportingSubsystem) {
                ((ValueReportingSubsystem) subsystem).configureUpdatePeriodFromServer();
            }
        }
        // The next run is scheduled from now, and only after a successful parse.
        scheduleNextUpdate((String) query, System.currentTimeMillis());
        return true;
    }
}
