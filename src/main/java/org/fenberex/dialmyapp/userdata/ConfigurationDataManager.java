package org.fenberex.dialmyapp.userdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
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
        JSONObject settings = (JSONObject) netConnection.runSyncTask(request).getBody();
        if (settings == null) return false;
        store(settings);
        for (Subsystem subsystem : application.subsystems) {
            if (subsystem instanceof ValueReportingSubsystem) {
                ((ValueReportingSubsystem) subsystem).configureUpdatePeriodFromServer();
            }
        }
        scheduleNextUpdate((String) query, System.currentTimeMillis());
        return true;
    }

    /**
     * Strings, booleans, arrays (as string sets) and numbers; a number keeps the int or float type
     * the setting already has, else is stored as a long (a float when it has a fraction). null
     * removes the setting.
     */
    private void store(JSONObject settings) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        SharedPreferences.Editor editor = prefs.edit();
        for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = settings.get(key);
            Object old = prefs.getAll().get(key);
            if (value == JSONObject.NULL) {
                editor.remove(key);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof JSONArray) {
                Set<String> set = new HashSet<String>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) set.add(((JSONArray) value).getString(i));
                editor.putStringSet(key, set);
            } else if (value instanceof Number) {
                Number number = (Number) value;
                if (old instanceof Integer) editor.putInt(key, number.intValue());
                else if (old instanceof Float || number.doubleValue() != number.longValue()) editor.putFloat(key, number.floatValue());
                else editor.putLong(key, number.longValue());
            } else {
                editor.putString(key, String.valueOf(value));
            }
            i("setting from server: " + key + "=" + value);
        }
        editor.commit();
    }
}
