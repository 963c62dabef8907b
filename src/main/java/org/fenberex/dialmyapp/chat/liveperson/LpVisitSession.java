/*
 * Runs a visitor session against the site's visit API, on top of the account links. startVisit
 * either reuses an unexpired session persisted for the site or posts a new visit. For a new visit
 * it then fetches the visit's links, calls keep-alive, reads the visitor id and uploads the user's
 * details as custom variables. A session counts as valid only while the account links are valid
 * and the session flag is set; validTill, in epoch milliseconds, limits how long a stored session
 * can be reused. State is written through save and savePrefs and read back with load, and the
 * availability and wait-time queries start a session first when none is valid.
 */
package org.fenberex.dialmyapp.chat.liveperson;

import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.userdata.BuildInfo;
import org.fenberex.dialmyapp.userdata.SIM;
import org.fenberex.dialmyapp.userdata.UserData;
import org.fenberex.dialmyapp.util.ITypedCallback;

public class LpVisitSession extends LpVisitLinks {
    /**
     * Set by updateVisitSession and load; read through isValidVisitSession, which also requires
     * valid account links.
     */
    private boolean validVisitSession;

    /**
     * In seconds, taken from the keep-alive response's max-age; setValidTill multiplies it by
     * 1000.
     */
    public long keepAlivePeriod;
    public long visitorId;
    /**
     * Epoch milliseconds after which load no longer restores the stored session.
     */
    public long validTill;
    public String visitSelfLink;
    public String visitInfoLink;
    public String visitCustomVariablesLink;
    public String visitSegmentsLink;
    public String visitKeepAliveLink;
    public String visitChatRequestLink;
    public String visitPrechatSurveyLink;
    public String visitOfflineSurveyLink;

    public LpVisitSession(BaseApplication lucyApplication, String siteid, String server, String appKey) {
        super(lucyApplication, siteid, server, appKey);
    }

    public boolean isValidVisitSession() {
        return isValidVisitLinks() && validVisitSession;
    }

    public static void startVisit(final BaseApplication app, final String name, final String siteId, final String server, final String appKey, final ITypedCallback<LpServerLink> callback){
        // All work runs on the application executor and the result arrives through the callback. A
        // new link is created on each call rather than taken from LpServerLinkManager's cache. The
        // callback receives the link only if the links and the session both end up valid, and null
        // otherwise.
        app.execute(new Runnable() {
            @Override
            public void run() {
                LpServerLink lpServerLink = new LpServerLink(app, name, siteId, server, appKey);
                // Called synchronously here, because this body already runs on the executor.
                lpServerLink.initVisitLinks();

                if(lpServerLink.isValidVisitLinks()) {
                    if(lpServerLink.isValidVisitSession()) {
                        //pingVisit
                        lpServerLink.pingVisit();
                    }else {
                        //startVisit
                        lpServerLink.startVisit(lpServerLink.visitLinksVisit);
                    }

                    callback.onSucceed(lpServerLink.isValidVisitSession() ? lpServerLink : null);
                }else {
                    callback.onSucceed(null);
                }
            }
        });
    }

    public boolean startVisit(){
        // Fetches the account links once when they are missing; if that fails, the method falls
        // through and returns false.
        if(!isValidVisitLinks()) {
            initVisitLinks();
        }
        if(isValidVisitLinks()) {
            if(isValidVisitSession()) {
                //pingVisit
                pingVisit();
            }else {
                //startVisit
                startVisit(visitLinksVisit);
            }
        }
        return isValidVisitSession();
    }

    public boolean checkAvailability(String skill, String serviceQueue, int maxWaitTime, String agent) {
        if (!isValidVisitSession()) {
            startVisit();
        }
        if (!isValidVisitSession()) {
            return false;
        }

        boolean result = false;
        try {
            StringBuilder link = new StringBuilder(addVersion(visitLinksAvailability));
            if (skill != null && skill.length() > 0) {
                link.append("&skill=");
                link.append(URLEncoder.encode(skill, "UTF-8"));
            }

            if (serviceQueue != null && serviceQueue.length() > 0) {
                link.append("&serviceQueue=");
                link.append(URLEncoder.encode(serviceQueue, "UTF-8"));
            }

            if (maxWaitTime > 0) {
                link.append("&maxWaitTime=");
                link.append(maxWaitTime);
            }

            if (agent != null && agent.length() > 0) {
                link.append("&agent=");
                link.append(URLEncoder.encode(agent, "UTF-8"));
            }

            JSONObject availability = sendGetRequest(new URI(link.toString()));
            if (availability != null) {
                // A missing field reads as false, and any exception in the block also leaves the
                // result false.
                result = availability.optBoolean("availability");
            }
        } catch (Exception e) {}

        return result;
    }

    public int checkWaitTime(String skill, String serviceQueue) {
        if (!isValidVisitSession()) {
            startVisit();
        }
        if (!isValidVisitSession()) {
            // -1 stands for no session, a failed request or a missing estimatedWaitTime field
            // alike.
            return -1;
        }

        int result = -1;
        try {
            StringBuilder link = new StringBuilder(addVersion(visitLinksEstimatedWaitTime));
            if (skill != null && skill.length() > 0) {
                link.append("&skill=");
                link.append(URLEncoder.encode(skill, "UTF-8"));
            }

            if (serviceQueue != null && serviceQueue.length() > 0) {
                link.append("&serviceQueue=");
                link.append(URLEncoder.encode(serviceQueue, "UTF-8"));
            }

            JSONObject waitTime = sendGetRequest(new URI(link.toString()));
            if (waitTime != null) {
                result = waitTime.optInt("estimatedWaitTime", -1);
            }
        } catch (Exception e) {}

        return result;
    }

    public void updateVisitSession(JSONObject response){
        // Same pattern as updateVisitLinks but under "visitId": reset first, valid once a "link"
        // array exists, and links for absent rels keep their old values.
        validVisitSession = false;
        if(response != null) {
            JSONObject visitid = response.optJSONObject("visitId");
            if(visitid != null) {
                JSONArray links = visitid.optJSONArray("link");
                if(links != null) {
                    validVisitSession = true;
                    for(int i = 0; i != links.length(); i++) {
                        JSONObject link = links.optJSONObject(i);
                        String rel = link.optString("@rel");
                        if ("self".equals(rel)) {
                            visitSelfLink = link.optString("@href", null);
                        }else if("chat-request".equals(rel)){
                            visitChatRequestLink = link.optString("@href", null);
                        }else if("keep-alive".equals(rel)){
                            visitKeepAliveLink = link.optString("@href", null);
                        }else if("info".equals(rel)){
                            visitInfoLink = link.optString("@href", null);
                        }else if("custom-variables".equals(rel)){
                            visitCustomVariablesLink = link.optString("@href", null);
                        }else if("segments".equals(rel)){
                            visitSegmentsLink = link.optString("@href", null);
                        }else if("prechat-survey".equals(rel)){
                            visitPrechatSurveyLink = link.optString("@href", null);
                        }else if("offline-survey".equals(rel)){
                            visitOfflineSurveyLink = link.optString("@href", null);
                        }
                    }
                }
            }
        }
    }

    @Override
    public JSONObject save(){
        // Adds the session fields to the base object. The visitor id is stored under "versionId",
        // and load reads it back under the same key. Null links are left out of the object by
        // org.json, and load reads them back as null.
        JSONObject result = super.save();
        try {
            result.put("versionId", visitorId);
            result.put("validTill", validTill);
            result.put("keepAlivePeriod", keepAlivePeriod);
            result.put("self", visitSelfLink);
            result.put("info", visitInfoLink);
            result.put("customVariables", visitCustomVariablesLink);
            result.put("segments", visitSegmentsLink);
            result.put("keepAlive", visitKeepAliveLink);
            result.put("visitChatRequestLink", visitChatRequestLink);
            result.put("prechatSurvey", visitPrechatSurveyLink);
            result.put("offlineSurvey", visitOfflineSurveyLink);
        } catch (JSONException ignore) {}

        return result;
    }

    public void load(JSONObject visit){
        // The visitor id, expiry and period are restored even from an expired record, so a visit
        // posted afterwards can reuse the old visitor id.
        visitorId = visit.optLong("versionId");
        validTill = visit.optLong("validTill");
        keepAlivePeriod = visit.optLong("keepAlivePeriod");

        long now = Calendar.getInstance().getTimeInMillis();

        // Example: with validTill 1,000,000 and now 999,000 the links are restored; with now
        // 1,001,000 the session is marked invalid and the link fields keep whatever they held.
        if(validTill > now) {
            validVisitSession = true;
            visitSelfLink = visit.optString("self", null);
            visitInfoLink = visit.optString("info", null);
            visitCustomVariablesLink = visit.optString("customVariables", null);
            visitSegmentsLink = visit.optString("segments", null);
            visitKeepAliveLink = visit.optString("keepAlive", null);
            visitChatRequestLink = visit.optString("visitChatRequestLink", null);
            visitPrechatSurveyLink = visit.optString("prechatSurvey", null);
            visitOfflineSurveyLink = visit.optString("offlineSurvey", null);
        }else{
            validVisitSession = false;
        }
    }

    public void setValidTill(long maxAge){
        // A zero maxAge keeps the previous period, so setValidTill(0) just restarts the window.
        // Example: after max-age 300, setValidTill(0) sets validTill to now + 300,000 ms; if no
        // period was ever set, validTill becomes now.
        if(maxAge != 0) {
            keepAlivePeriod = maxAge;
        }
        validTill = Calendar.getInstance().getTimeInMillis() + keepAlivePeriod * 1000;
    }

    public void setVisitorId(JSONObject response){
        if(response!=null) {
            // Reads visitorId from the "info" object inside the response; the id is 0 when that
            // field is missing.
            visitorId = response.optJSONObject("info").optLong("visitorId");
        }
    }

    public boolean startVisit(String visitLink){
        // An already valid session is kept without any request, and visitLink is not used in that
        // case.
        if(validVisitSession) {
            return true;
        }else{
            JSONObject livepersonInfo = getLivepersonInfo();
            // A session persisted for this site is tried first; load marks it valid only if it has
            // not expired.
            JSONObject siteLivepersonInfo = livepersonInfo.optJSONObject(siteid);
            if(siteLivepersonInfo != null) {
                load(siteLivepersonInfo);
            }

            if(!validVisitSession) {
                //start visit
                String userAgent = "DialMyApp";
                // The visitor id is sent only when it is nonzero, for example one restored by load
                // from an expired record. Without an id the body is
                // "<request><userAgent>DialMyApp</userAgent></request>".
                String postData = "<request><userAgent>" + userAgent + "</userAgent>" +
                        (visitorId != 0 ? "<visitorId>" + visitorId + "</visitorId>" : "") +
                        "</request>";
                URI uri = null;
                try {
                    uri = new URI(addVersion(visitLink));
                } catch (URISyntaxException e) {
                    e(e);
                }
                // Posting to the visit link creates the visit. Only a 201 answer goes on to the
                // steps below; any other outcome returns the current validVisitSession.
                NetResponseData response = getResponseToPostRequest(uri, postData);
                if (response != null) {
                    if (response.getCode() == 201) {
                        // Header names are looked up in lower case, so this code expects the
                        // response header map to be keyed that way.
                        String newVisitLink = response.getHeaders().get("Location".toLowerCase());
                        if (newVisitLink == null) {
                            return false;
                        }

                        try {
                            //Get visit info
                            JSONObject visitResponse = sendGetRequest(new URI(addVersion(newVisitLink)));
                            // Fills the session links that the following keep-alive, info and
                            // custom-variable calls use.
                            updateVisitSession(visitResponse);

                            //keep alive
                            response = getResponseToPutRequest(new URI(addVersion(visitKeepAliveLink)), "");
                            String cacheControl = response != null ? response.getHeaders().get("Cache-Control".toLowerCase()) : null;
                            if (cacheControl != null) {
                                long maxAge = getMaxAge(cacheControl);
                                if (maxAge > 0) {
                                    setValidTill(maxAge);
                                }
                            }

                            //info
                            JSONObject infoResponse = sendGetRequest(new URI(addVersion(visitInfoLink)));
                            if (infoResponse != null) {
                                //успешно получили инфу
                                setValidTill(0);
                                setVisitorId(infoResponse);
                            }

                            //custom-variables
                            JSONObject customVars = sendPutRequest(new URI(addVersion(visitCustomVariablesLink)), customVars());
                            if (customVars != null) {
                                //успешно получили инфу
                                setValidTill(0);
                            }

                            // Persists whatever state was reached, even if some of the steps above
                            // returned nothing.
                            savePrefs();
                        } catch (URISyntaxException e) {
                            e(e);
                        }
                    }
                }
            }
        }
        return validVisitSession;
    }

    private static long getMaxAge(String cacheControl) {
        // Scans the comma-separated directives from left to right and returns at the first
        // decisive one. "private, max-age=600" gives 600, "no-cache, max-age=600" gives -1, and
        // "max-age=600, no-store" gives 600. A max-age value that does not parse is skipped and
        // the scan goes on; if no directive decides, the result is -1.
        if(cacheControl != null) {
            String[] parts = cacheControl.split(",");
            for(int i = 0; i < parts.length; i++) {
                String part = parts[i].trim();
                if(part.equals("no-cache") || part.equals("no-store")) {
                    return -1;
                }
                if(part.startsWith("max-age=")){
                    try {
                        return Long.parseLong(part.substring("max-age=".length()));
                    } catch (Exception ignore) {}
                }
            }
        }
        return -1;
    }

    /**
     * Builds the XML body from the user's name, phones and emails, HTML-escaped and with phones
     * and emails joined by ",\n", plus build and SIM JSON, escaped the same way.
     */
    private String customVars(){
        StringBuilder result = new StringBuilder("<customVariables>");
        UserData userData = new UserData(application);
        JSONObject me = userData.getMe(true);

        String name = me.optString("name", null);
        if(name != null){
            result.append("<customVariable><name>VisitorName</name><value>");
            result.append(TextUtils.htmlEncode(name));
            result.append("</value></customVariable>");
        }

        JSONArray phones = me.optJSONArray("phones");
        if(phones != null && phones.length()>0){
            result.append("<customVariable><name>VisitorPhones</name><value>");
            for(int i = 0; i!= phones.length(); i++) {
                String phone = phones.optString(i);
                result.append(TextUtils.htmlEncode(phone));
                // The separator goes between items only, never after the last one.
                if(i!=phones.length()-1){
                    result.append(",\n");
                }
            }
            result.append("</value></customVariable>");
        }

        JSONArray emails = me.optJSONArray("emails");
        if(emails != null && emails.length()>0){
            result.append("<customVariable><name>VisitorEmails</name><value>");
            for(int i = 0; i!= emails.length(); i++) {
                String email = emails.optString(i);
                result.append(TextUtils.htmlEncode(email));
                if(i!=emails.length()-1){
                    result.append(",\n");
                }
            }
            result.append("</value></customVariable>");
        }

        // Build and SIM details are always appended, unlike the name, phones and emails, which are
        // left out when absent or empty.
        result.append("<customVariable><name>VisitorAndroid</name><value>").append(TextUtils.htmlEncode(BuildInfo.instance.toJson(application).toString())).append("</value></customVariable>");
        SIM sim = userData.getSim();
        result.append("<customVariable><name>VisitorSim</name><value>").append(TextUtils.htmlEncode(sim.toJson().toString())).append("</value></customVariable>");

        return result.append("</customVariables>").toString();
    }

    /**
     * Refreshes the session links from the self link, then, when the server answered, extends
     * validTill by the current keep-alive period, and saves.
     */
    public boolean pingVisit() {
        try {
            JSONObject response = sendGetRequest(new URI(addVersion(visitSelfLink)));

            // A null answer clears the session flag through updateVisitSession, and savePrefs
            // still stores the current state.
            updateVisitSession(response);
            if (response != null) {
                setValidTill(0);
            }
            savePrefs();
        } catch (URISyntaxException e) {}

        // A malformed self link skips the request and the save, so the result only reflects the
        // existing state.
        return isValidVisitSession();
    }
}
