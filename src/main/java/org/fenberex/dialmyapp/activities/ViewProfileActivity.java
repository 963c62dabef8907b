package org.fenberex.dialmyapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.MessageManager;

/**
 * Company profile screen. The show helpers start it from any context and post a ProfileEvents
 * each time a profile is shown or fails to show.
 */
public class ViewProfileActivity extends NotificationActivity {

    /**
     * Posted on the default EventBus by start: exactly one per show or showProfile call.
     */
    public static class ProfileEvents {
        public static final int STATUS_SUCCESSFULLY_SHOWN = 1;
        public static final int STATUS_FAILED_TO_SHOW = 2;

        private final int status;

        ProfileEvents(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    /** Base of relative profile URLs. */
    public static String getProfilePrefixOnly(Context context) {
        return "https://" + RestClientConfiguration.getAPIServerHost(context) + "/assets/lucy/";
    }

    /** Standard profile page, to be followed by the URI-encoded profile name. */
    public static String getProfilePrefixAndSuffix(Context context) {
        return getProfilePrefixOnly(context) + "standard.html?profile=";
    }

    public static void show(CompanyProfileManager pm, String id) {
        // Plain open: no add-to-book, no chat, tab 0, no steps.
        show(pm, id, false, false, 0, null);
    }

    public static void show(CompanyProfileManager pm, String id, boolean add2book, boolean openChat, int tab, String steps) {
        Bundle props = props(add2book, tab, steps);
        props.putBoolean("openChat", openChat);
        start(pm, pm.getProfile(id), props);
    }

    public static void showProfile(CompanyProfile profile, CompanyProfileManager pm, boolean add2book, int tab, String steps,
                                   String originalPhone, String intentSetProps) {
        Bundle props = props(add2book, tab, steps);
        props.putString("originalPhoneNumber", originalPhone);
        // Each key of this JSON object becomes a string prop. Bad JSON is logged, and the profile
        // is still shown with the base props.
        if (intentSetProps != null) {
            try {
                JSONObject set = new JSONObject(intentSetProps);
                for (Iterator<String> keys = set.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // optString turns numbers and booleans into text. A same-named key such as
                    // "tab" replaces the earlier int with a string.
                    props.putString(key, set.optString(key));
                }
            } catch (JSONException e) {
                pm.application.e(e);
            }
        }
        start(pm, profile, props);
    }

    public static Intent getShowProfileIntent(CompanyProfileManager pm, CompanyProfile profile, String url, String notifJson) {
        return createIntent(pm.application, ViewProfileActivity.class, profile, url).putExtra(EXTRA_PUSH_DATA, notifJson);
    }

    /** The profile's own page, else the standard page with its name. */
    static String getProfileUrl(Context context, CompanyProfile profile) {
        String view = profile.getProfileView();
        // An empty or null profile view falls back to the standard page with the encoded name.
        return TextUtils.isEmpty(view) ? getProfilePrefixAndSuffix(context) + MessageManager.encodeURIComponent(profile.getName()) : view;
    }

    /** A new-task intent that opens cls on url with the profile's name, logo and "no-title". */
    static Intent createIntent(Context context, Class<?> cls, CompanyProfile profile, String url) {
        JSONObject json = profile.getJSON();
        return new Intent(context, cls).putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, profile.getName())
                .putExtra(EXTRA_ICON, profile.getLogo()).putExtra("no_title", json != null && json.optBoolean("no-title"))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private static Bundle props(boolean add2book, int tab, String steps) {
        Bundle props = new Bundle();
        props.putBoolean("add2book", add2book);
        props.putInt("tab", tab);
        props.putString("steps", steps);
        return props;
    }

    private static void start(CompanyProfileManager pm, CompanyProfile profile, Bundle props) {
        // A missing profile still posts an event, so listeners hear about the failure.
        if (profile == null) {
            EventBus.getDefault().post(new ProfileEvents(ProfileEvents.STATUS_FAILED_TO_SHOW));
            return;
        }
        pm.application.startActivity(createIntent(pm.application, ViewProfileActivity.class, profile,
                getProfileUrl(pm.application, profile)).putExtra("sharedProps", props));
        // Posted once startActivity returns, not when the page has loaded.
        EventBus.getDefault().post(new ProfileEvents(ProfileEvents.STATUS_SUCCESSFULLY_SHOWN));
    }
}
