/*
 * Wraps one site's REST calls in an Actor. The constructor fixes the site, the server, the scheme
 * "https", API version "1" and an Authorization header built from the app key. Each request helper
 * adds that header and a JSON response parser, then passes the request to the shared NetConnection
 * and waits for the result. The send* helpers return only the parsed JSON body. The getResponseTo*
 * helpers return the whole NetResponseData so callers can read status codes and headers. PUT and
 * DELETE are sent as POST with an X-HTTP-Method-Override header, and subclasses build their URLs
 * with addVersion before calling these helpers.
 */
package org.fenberex.dialmyapp.chat.liveperson;

import android.util.Pair;

import java.net.URI;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.netconnection.responseparsers.JsonResponseParser;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.util.Actor;

public class LpProtocol extends Actor {
    /**
     * Built once in the constructor from appKey alone and added to every request; the secret and
     * token fields do not enter it.
     */
    private final Pair<String, String> authHeader;

    protected MessageManager messageManager;

    protected final String siteid;
    protected final String server;
    protected final String protocol;
    protected final String version;
    protected final String appKey;
    protected final String appSecret;
    protected final String tokenKey;
    protected final String tokenSecret;

    protected NetConnection netConnection;

    public LpProtocol(BaseApplication lucyApplication, String siteid, String server, String appKey, String appSecret, String tokenKey, String tokenSecret) {
        // The actor name includes the site id, so each site's protocol object gets a distinct
        // name.
        super(lucyApplication, "LpProtocol@" + siteid);

        // Every request helper goes through this one connection and waits for its result.
        this.netConnection = NetConnection.getInstance(application);

        this.siteid = siteid;
        this.server = server;

        protocol = "https";
        version = "1";

        this.appKey = appKey;
        this.appSecret = appSecret;
        this.tokenKey = tokenKey;
        this.tokenSecret = tokenSecret;

        authHeader = new Pair<String, String>("Authorization", "LivePerson appKey=" + this.appKey);
    }

    public LpProtocol(BaseApplication lucyApplication, String siteid, String server, String appKey) {
        // Delegates with empty secret and token values, for callers that only have an app key.
        this(lucyApplication, siteid, server, appKey, "", "", "");
    }

    protected JSONObject sendGetRequest(URI uri) {
        NetRequestData netRequestData = new NetRequestData(RequestMethod.GET, uri);
        netRequestData.addHeader(authHeader.first, authHeader.second);
        netRequestData.setParser(new JsonResponseParser());
        NetResponseData response = netConnection.runSyncTask(netRequestData);
        // Callers treat a null result as a failed request and check for it before reading fields.
        return (JSONObject)response.getBody();
    }

    protected JSONObject sendPostRequest(URI uri, String postData) {
        NetRequestData netRequestData = new NetRequestData(RequestMethod.POST, uri);
        netRequestData.setBody(postData);
        netRequestData.addHeader(authHeader.first, authHeader.second);
        netRequestData.setParser(new JsonResponseParser());
        netRequestData.setGzipEncoding(false);
        NetResponseData response = netConnection.runSyncTask(netRequestData);
        return (JSONObject)response.getBody();
    }

    protected JSONObject sendPutRequest(URI uri, String postData) {
        // PUT is expressed through the override header on a POST request, with the same body
        // handling as sendPostRequest.
        NetRequestData netRequestData = new NetRequestData(RequestMethod.POST, uri);
        netRequestData.setBody(postData);
        netRequestData.addHeader(authHeader.first, authHeader.second);
        netRequestData.addHeader("X-HTTP-Method-Override", "PUT");
        netRequestData.setParser(new JsonResponseParser());
        netRequestData.setGzipEncoding(false);
        NetResponseData response = netConnection.runSyncTask(netRequestData);
        return (JSONObject)response.getBody();
    }

    private NetResponseData getResponseToGetRequest(URI uri) {
        NetRequestData netRequestData = new NetRequestData(RequestMethod.GET, uri);
        netRequestData.addHeader(authHeader.first, authHeader.second);
        netRequestData.setParser(new JsonResponseParser());
        return netConnection.getSyncResponse(netRequestData);
    }

    /**
     * Unlike the send* helpers, this returns the full response, which startVisit needs for the 201
     * status and the Location header.
     */
    protected NetResponseData getResponseToPostRequest(URI uri, String postData) {
        NetRequestData netRequestData = new NetRequestData(RequestMethod.POST, uri);
        netRequestData.setBody(postData);
        netRequestData.addHeader(authHeader.first, authHeader.second);
        netRequestData.setGzipEncoding(false);
        netRequestData.setParser(new JsonResponseParser());

        return netConnection.getSyncResponse(netRequestData);
    }

    protected NetResponseData getResponseToDeleteRequest(URI uri) {
        // DELETE carries no body; like PUT it is sent as POST with the override header.
        NetRequestData netRequestData = new NetRequestData(RequestMethod.POST, uri);
        netRequestData.addHeader("X-HTTP-Method-Override", "DELETE");
        netRequestData.addHeader(authHeader.first, authHeader.second);
        netRequestData.setParser(new JsonResponseParser());

        return netConnection.getSyncResponse(netRequestData);
    }

    protected NetResponseData getResponseToPutRequest(URI uri, String postData) {
        NetRequestData netRequestData = new NetRequestData(RequestMethod.POST, uri);
        netRequestData.setBody(postData);
        netRequestData.addHeader(authHeader.first, authHeader.second);
        netRequestData.addHeader("X-HTTP-Method-Override", "PUT");
        netRequestData.setGzipEncoding(false);
        netRequestData.setParser(new JsonResponseParser());

        return netConnection.getSyncResponse(netRequestData);
    }

    public String addVersion(String url){
        return url + (url.contains("?") ? "&" : "?") + "v=" +version;
    }
}
