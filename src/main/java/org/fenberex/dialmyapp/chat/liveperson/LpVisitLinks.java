/*
 * Fetches a site's account document and extracts the named links later used for chat requests,
 * availability and wait-time checks, and starting visits. It records whether a usable link list
 * was found. It also persists per-site visit data in application preferences as one JSON object
 * keyed by site id. savePrefs merges whatever save returns into that object, and subclasses extend
 * save with their own fields.
 */
package org.fenberex.dialmyapp.chat.liveperson;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;

public class LpVisitLinks extends LpProtocol {
    private static final String LIVEPERSON_INFO = "livepersonInfo";

    private boolean validVisitLinks;
    public String visitLinksChatRequest;
    public String visitLinksAvailability;
    public String visitLinksEstimatedWaitTime;
    public String visitLinksAgentSession;
    public String visitLinksVisit;


    public LpVisitLinks(BaseApplication lucyApplication, String siteid, String server, String appKey) {
        super(lucyApplication, siteid, server, appKey);
    }

    public LpVisitLinks(BaseApplication lucyApplication, String siteid, String server, String appKey, String appSecret, String tokenKey, String tokenSecret) {
        super(lucyApplication, siteid, server, appKey, appSecret, tokenKey, tokenSecret);
    }

    public boolean isValidVisitLinks() {
        return validVisitLinks;
    }

    /**
     * This only waits: it runs on the actor and reschedules itself every 3 seconds until
     * isValidVisitLinks is true, then runs whenOK once. Another caller must invoke
     * initVisitLinks() for that to happen; otherwise it keeps polling.
     */
    public void initVisitLinks(final Runnable whenOK){
        execute(new Runnable() {
            @Override
            public void run() {
                if (isValidVisitLinks()) whenOK.run();
                else executeDelayed(this, 3, TimeUnit.SECONDS);
            }
        });
    }

    public boolean initVisitLinks() {
        JSONObject account = null;
        try {
            account = sendGetRequest(new URI(addVersion(protocol + "://" + server + "/api/account/" + siteid)));
        } catch (URISyntaxException e) {
            // A malformed URI returns false without resetting the validity flag or any link field.
            return false;
        }

        updateVisitLinks(account);
        return isValidVisitLinks();
    }

    public void updateVisitLinks(JSONObject account) {
        // Reset first so a null or malformed answer leaves the links invalid. The flag turns true
        // as soon as a "link" array exists, even an empty one, and fields for rels that are not
        // present keep their earlier values.
        validVisitLinks = false;
        if(account != null) {
            JSONObject accountValue = account.optJSONObject("account");
            if(accountValue != null) {
                JSONArray links = accountValue.optJSONArray("link");
                if(links != null) {
                    validVisitLinks = true;
                    for(int i = 0; i != links.length(); i++) {
                        JSONObject link = links.optJSONObject(i);
                        String rel = link.optString("@rel");
                        // Each known rel fills one field; unknown rels are skipped, and a later
                        // duplicate rel overwrites an earlier one.
                        if("chat-request".equals(rel)){
                            visitLinksChatRequest = link.optString("@href", null);
                        }else if("chat-availability".equals(rel)){
                            visitLinksAvailability = link.optString("@href", null);
                        }else if("chat-estimatedWaitTime".equals(rel)){
                            visitLinksEstimatedWaitTime = link.optString("@href", null);
                        }else if("agent-session".equals(rel)){
                            visitLinksAgentSession = link.optString("@href", null);
                        }else if("visit".equals(rel)){
                            visitLinksVisit = link.optString("@href", null);
                        }
                    }
                }
            }
        }
    }

    public JSONObject getLivepersonInfo(){
        try {
            // Missing or unreadable stored text yields an empty object, so callers can always add
            // entries to the result.
            return new JSONObject(application.getPreferences().getString(LIVEPERSON_INFO, "{}"));
        } catch (JSONException ignore) {
            return new JSONObject();
        }
    }

    public void setLivepersonInfo(JSONObject info){
        application.getPreferences().putString(LIVEPERSON_INFO, info.toString());
    }

    public void clearLivepersonInfo(){
        application.getPreferences().putString(LIVEPERSON_INFO, "{}");
    }

    public void savePrefs() {
        try {
            JSONObject livepersonInfo = getLivepersonInfo();
            // Replaces only this site's entry and keeps the entries of other sites in the same
            // stored object.
            livepersonInfo.put(siteid, save());
            setLivepersonInfo(livepersonInfo);
        } catch (JSONException ignore) {}
    }

    public JSONObject save() {
        // The base class contributes no fields; LpVisitSession overrides this to add its session
        // state.
        return new JSONObject();
    }
}
