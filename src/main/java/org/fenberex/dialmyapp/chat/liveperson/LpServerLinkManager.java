/*
 * Keeps one LpServerLink per distinct combination of name, site, server and app key. Links are
 * created on demand, either from explicit values or from a company profile's "chat" settings. The
 * map is guarded by its own lock, so concurrent callers asking for the same key share one
 * instance. The callback variants fetch the profile through the profile manager and build or reuse
 * the link; startVisit then hands the link to its pingVisit with the caller's callback.
 */
package org.fenberex.dialmyapp.chat.liveperson;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.Subsystem;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.ITypedCallback;

public class LpServerLinkManager extends Subsystem {
    /**
     * Keyed by buildKey; entries are added but not removed by this class, so a link lives as long
     * as this manager.
     */
    private final HashMap<String, LpServerLink> links = new HashMap<String, LpServerLink>();
    private CompanyProfileManager profileManager;

    public LpServerLinkManager(Context context) {
        super(context, "LpServerLinkManager");
    }

    /**
     * The fields joined by "|", so different field splits give different keys ("ab|c" and
     * "a|bc").
     */
    public static String buildKey(String name, String siteId, String server, String appKey) {
        return name + "|" + siteId + "|" + server + "|" + appKey;
    }

    public LpServerLink createServerLink(final String name, final String siteId, final String server, final String appKey) {
        LpServerLink result = null;

        // Site, server and app key must all be non-null, or null is returned without touching the
        // cache; name may be null and then appears as "null" in the key.
        if (appKey != null && siteId != null && server != null) {
            String key = buildKey(name, siteId, server, appKey);

            // Lookup and insert happen under one lock, so two threads asking for the same key
            // cannot create two links.
            synchronized (links) {
                result = links.get(key);

                if (result == null) {
                    result = new LpServerLink(application, name, siteId, server, appKey);
                    links.put(key, result);
                }
            }
        }
        return result;
    }
    public LpServerLink createServerLink(CompanyProfile profile){
        LpServerLink result = null;

        if (profile != null){
            JSONObject chat = profile.getJSON().optJSONObject("chat");

            if(chat != null) {
                // A missing entry yields null through the optString default, and the check below
                // turns that into a null result; for example
                // {"chat":{"account":"42","server":"h"}} has no "api-key", so no link is made.
                String appKey = chat.optString("api-key", null);
                String siteId = chat.optString("account", null);
                String server = chat.optString("server", null);

                if (appKey != null && siteId != null && server != null) {
                    result = createServerLink(profile.getName(), siteId, server, appKey);
                }
            }
        }

        return result;
    }

    public void createServerLink(String profileId, final ITypedCallback<LpServerLink> callback){
        profileManager.getProfile(profileId, new ITypedCallback<CompanyProfile>() {
            @Override
            public void onSucceed(CompanyProfile profile) {
                // A profile without a "chat" object, or with an incomplete one, reaches the
                // callback as null.
                callback.onSucceed(createServerLink(profile));
            }
        });
    }

    /**
     * The callback gets null for a profile without chat settings.
     */
    public void startVisit(String profileId, final ITypedCallback<LpServerLink> callback){
        createServerLink(profileId, new ITypedCallback<LpServerLink>() {
            @Override
            public void onSucceed(final LpServerLink serverLink) {
                if (serverLink != null) serverLink.pingVisit(callback); else callback.onSucceed(null);
            }
        });
    }

    /**
     * The key must come from buildKey with the same four values used at creation, or the lookup
     * misses and returns null.
     */
    public LpServerLink getVisit(String key){
        synchronized (links) {
            return links.get(key);
        }
    }
}
