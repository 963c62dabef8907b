/*
 * Serves four chat actions called from the web view: posting a line, pinging or starting a visit,
 * requesting a chat and checking agent availability. Each action runs on the actor, and the
 * handler returns ASYNC at once with the result arriving later through the CallbackContext. An
 * unmatched action also gets ASYNC and no callback. Sessions are looked up by visit key through
 * lpServerLinkManager, and stateResult turns a session into the state object sent back.
 */
package org.fenberex.dialmyapp.chat.liveperson;

import android.text.Html;
import android.text.TextUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.util.Actor;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.webview.PlatformPlugin;
import org.fenberex.dialmyapp.webview.SubscribePlugin;

public class LpPlugin extends SubscribePlugin {

    private LpServerLinkManager lpServerLinkManager;
    private Actor actor;
    private MessageManager messageManager;

    @Override
    protected PlatformPlugin.ResType handle(String action, final CordovaArgs args, final CallbackContext callbackContext, boolean internalCall) throws JSONException {
        if ("postChat".equals(action)) {
            actor.execute(new Runnable() {
                @Override
                public void run() {
                    // Arguments are read by position: sender, recipient, message text and visit
                    // key.
                    String from = args.optString(0);
                    String to = args.optString(1);
                    String text = args.optString(2);
                    String visit = args.optString(3);

                    // The message is recorded and the call reported as successful before anything
                    // is sent, so the caller is not told about delivery.
                    messageManager.postChat(from, to, text);
                    callbackContext.success();

                    final LpServerLink session = lpServerLinkManager.getVisit(visit);
                    if (session != null) {
                        // The text arrives as HTML and is reduced to plain characters, so
                        // "a&amp;b" becomes "a&b"; sendLine escapes it again for the request. With
                        // an unknown visit key the line is only recorded.
                        String msg = Html.fromHtml(text).toString();
                        session.sendLine(msg);
                    }
                }
            });
        } else if ("pingVisit".equals(action)) {
            actor.execute(new Runnable() {
                @Override
                public void run() {
                    final String appId = args.optString(0);
                    final String visitKey = args.optString(1);
                    final ITypedCallback<LpServerLink> stateCallback = new ITypedCallback<LpServerLink>() {
                        @Override
                        public void onSucceed(LpServerLink lpServerLink) {
                            stateResult(lpServerLink, callbackContext);
                        }
                    };
                    // An existing session is pinged; otherwise a new visit is started for the app
                    // id. Either path reports its state once it succeeds.
                    final LpServerLink session = lpServerLinkManager.getVisit(visitKey);
                    if (session != null) {
                        session.pingVisit(stateCallback);
                    } else {
                        lpServerLinkManager.startVisit(appId, stateCallback);
                    }
                }
            });
        } else if ("requestChat".equals(action)) {
            actor.execute(new Runnable() {
                @Override
                public void run() {
                    final JSONObject rq = args.optJSONObject(0);
                    // With a missing request or unknown visit the answer is "unknown server".
                    if (rq != null) {
                        String visitKey = rq.optString("visitKey", null);
                        LpServerLink session = lpServerLinkManager.getVisit(visitKey);
                        if (session != null) {
                            // A missing maxWaitTime becomes 86400 seconds, one day. Referrer and
                            // pre-chat lines are not passed, and the answer comes only after the
                            // session's retry loop succeeds.
                            session.requestChat(
                                        rq.optString("skill", null),
                                        rq.optString("serviceQueue", null),
                                        rq.optInt("maxWaitTime", 3600 * 24),
                                        rq.optString("agent", null),
                                        null, null,
                                        new ITypedCallback<LpServerLink>() {
                                            @Override
                                            public void onSucceed(LpServerLink lpServerLink) {
                                                stateResult(lpServerLink, callbackContext);
                                            }
                                        }
                            );
                        } else {
                            stateResult(null, callbackContext);
                        }
                    } else {
                        stateResult(null, callbackContext);
                    }
                }
            });
        } else if ("checkAvailability".equals(action)) {
            actor.execute(new Runnable() {
                @Override
                public void run() {
                    // The result is 0 when a chat is available now and -1 when it is not or the
                    // visit is unknown; otherwise it is a wait in seconds or the estimate
                    // described below.
                    int res = -1;
                    final JSONObject rq = args.optJSONObject(0);
                    if (rq != null) {
                        String visitKey = rq.optString("visitKey", null);
                        LpServerLink session = lpServerLinkManager.getVisit(visitKey);
                        if (session != null) {
                            final String skill = rq.optString("skill", null);
                            final String serviceQueue = rq.optString("serviceQueue", null);
                            final int maxWaitTime = rq.optInt("maxWaitTime", -1);
                            final String agent = rq.optString("agent", null);
                            if (!session.checkAvailability(skill, serviceQueue, maxWaitTime, agent)) {
                                // Only without a requested wait time or agent does it ask for an
                                // estimate. When that estimate is negative it probes 300, 600, 900
                                // and 1800 seconds in turn and returns the first one accepted; if
                                // none is accepted, the negative estimate is returned.
                                if (maxWaitTime == -1 && TextUtils.isEmpty(agent)) {
                                    res = session.checkWaitTime(skill, serviceQueue);
                                    if (res < 0) {
                                        if (session.checkAvailability(skill, serviceQueue, 60 * 5, agent)) {
                                            res = 60 * 5;
                                        } else if (session.checkAvailability(skill, serviceQueue, 60 * 10, agent)) {
                                            res = 60 * 10;
                                        } else if (session.checkAvailability(skill, serviceQueue, 60 * 15, agent)) {
                                            res = 60 * 15;
                                        } else if (session.checkAvailability(skill, serviceQueue, 60 * 30, agent)) {
                                            res = 60 * 30;
                                        }
                                    }
                                }
                            } else {
                                res = 0;
                            }
                        }
                    }
                    callbackContext.success(res);
                }
            });
        }
        return ResType.ASYNC;
    }

    /**
     * Maps a session to a state: no session gives "unknown server", and a valid chat gives
     * "waiting chat" while WAITING and "chatting" otherwise. A session with only a valid visit
     * gives "connected", and anything else gives "connecting". visitKey is included whenever a
     * session is given.
     */
    private void stateResult(LpServerLink serverLink, CallbackContext callbackContext) {
        final JSONObject result = new JSONObject();
        try {
            if (serverLink == null) {
                result.put("state", "unknown server");
            } else {
                result.put("visitKey", serverLink.key);
                if (serverLink.isValidChatSession()) {
                    if (serverLink.getChatState() == LpChatSession.ChatState.WAITING) {
                        result.put("state", "waiting chat");
                    } else {
                        result.put("state", "chatting");
                    }
                } else {
                    if (serverLink.isValidVisitSession()) {
                        result.put("state", "connected");
                    } else {
                        result.put("state", "connecting");
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        // A JSONException while filling the object is ignored, so the object sent may lack fields.
        callbackContext.success(result);
    }
}
