/*
 * Drives a chat with a remote agent over an XML and JSON web service, on top of the visit session
 * provided by the superclass. startChat posts a chat request, follows the Location header and
 * feeds the returned chat document to updateChatSession, which records the chat links, the state
 * and new events and schedules the next poll. Incoming agent lines go to messageManager. Outgoing
 * lines are posted when the state is CHATTING and otherwise queued in pending, which is sent on
 * the switch to chatting or folded into the pre-chat lines. requestChat and pingVisit run on the
 * executor and retry every three seconds until they succeed.
 */
package org.fenberex.dialmyapp.chat.liveperson;

import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.userdata.BuildInfo;
import org.fenberex.dialmyapp.userdata.UserData;
import org.fenberex.dialmyapp.util.ITypedCallback;

public class LpChatSession extends LpVisitSession {

    public enum ChatState {NONE, WAITING, CHATTING, ENDED}

    /**
     * Highest event id handled so far; processEvent drops any event whose id is not above it.
     */
    private long lastEventId;
    /**
     * Time of the last chat start or manual ping; automatic pings end the chat when this is more
     * than five minutes old.
     */
    private long lastUserDrivenUpdate;
    private final String profileName;
    /**
     * Time of the last manual poll, starting at construction; scheduled polls wait until it is at
     * least five seconds old.
     */
    private long lastUpdate = Calendar.getInstance().getTimeInMillis();

    /**
     * Links from the chat document, each filled by updateChatLinks from its rel value; sendLine
     * posts to chatEventsLink and manual pings fetch chatNextLink.
     */
    protected String chatEventsLink;

    protected String chatSelfLink;

    protected String chatInfoLink;

    protected String chatTranscriptRequestLink;

    protected String chatNextLink;

    protected String chatVisitSessionLink;

    /**
     * Lines typed before the chat reached CHATTING. The list is synchronized for single calls, but
     * iteration and copy-then-clear hold its lock so that no line is lost or sent twice.
     */
    private final List<String> pending = Collections.synchronizedList(new ArrayList<String>());

    public LpChatSession(BaseApplication lucyApplication, String profileName, String siteId, String server, String appKey) {
        super(lucyApplication, siteId, server, appKey);
        this.profileName = profileName;
    }

    public void load() {}

    protected void save(JSONObject res) {}

    private final Runnable delayedOp = new Runnable() {
        @Override
        public void run() {
            executeDelayed(delayedOp, 10, TimeUnit.SECONDS);
        }
    };

    /**
     * Turns text into numeric character references, so the result holds only ASCII letters,
     * digits, '&', '#' and ';' and can go into XML text as is. For example "a b<" gives
     * "a&#32;b&#60;". Whitespace is tested before control characters, so a newline or tab is kept
     * as "&#10;" or "&#9;", while other control characters and undefined characters are dropped.
     */
    static StringBuilder escapeHtmlFull(final String w) {
        StringBuilder sb = new StringBuilder(w.length());

        for (int i = 0; i < w.length();) {
            final char c = w.charAt(i);

            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
                sb.append(c);
                ++i;
            } else if (Character.isWhitespace(c)) {
                sb.append("&#").append((int) c).append(";");
                ++i;
            } else if (Character.isISOControl(c)) {
                ++i;
            } else if (Character.isHighSurrogate(c)) {
                ++i;
                // A valid pair such as U+1F600 becomes "&#128512;", one entity for both chars.
                if (i < w.length() && Character.isSurrogatePair(c, w.charAt(i))) {
                    final int pt = Character.toCodePoint(c, w.charAt(i));
                    if (Character.isDefined(pt)) {
                        sb.append("&#").append(pt).append(";");
                    }
                }
                // the character after a high surrogate is always consumed
                ++i;
            } else if (Character.isLowSurrogate(c)) {
                // a lone low surrogate also consumes the character after it
                i += 2;
            } else if (Character.isDefined(c)) {
                sb.append("&#").append((int) c).append(";");
                ++i;
            } else {
                ++i;
            }
        }
        return sb;
    }

    private ChatState chatState = ChatState.NONE;

    public ChatState getChatState() {
        return chatState;
    }

    /**
     * True only while the visit is valid and the chat is WAITING or CHATTING.
     */
    public boolean isValidChatSession() {
        return isValidVisitSession() && chatState != ChatState.NONE && chatState != ChatState.ENDED;
    }

    /**
     * Resets lastEventId so events from the new chat are not dropped as already seen, and starts
     * the idle time that automatic pings check from now.
     */
    public boolean startChat(String requestLink, long visitorId, String skill, String queue, int waitTime, String agent, String referral, String preChatLines) {

        lastEventId = 0;
        lastUserDrivenUpdate = Calendar.getInstance().getTimeInMillis();

        final String prelines = preChatInfo(preChatLines);

        // Optional elements are left out when they are empty or, for the wait time, not positive.
        // prelines is inserted unescaped because preChatInfo already escaped each value.
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<request>")
                .append(!TextUtils.isEmpty(skill) ? "<skill>" + escapeXml(skill) + "</skill>" : "")
                .append(!TextUtils.isEmpty(queue) ? "<serviceQueue>" + escapeXml(queue) + "</serviceQueue>" : "")
                .append(waitTime > 0 ? "<maxWaitTime>" + waitTime + "</maxWaitTime>" : "")
                .append(!TextUtils.isEmpty(referral) ? "<chatReferrer>" + escapeXml(referral) + "</chatReferrer>" : "")
                .append(!TextUtils.isEmpty(agent) ? "<agent>" + escapeXml(agent) + "</agent>" : "")
                .append("<userAgent>DialMyApp</userAgent>")
                .append(!TextUtils.isEmpty(prelines) ? "<preChatLines>" + prelines + "</preChatLines>" : "")
                .append("<visitorId>")
                .append(visitorId)
                .append("</visitorId>")
                .append("</request>");
        try {
            final NetResponseData netResponseData = getResponseToPostRequest(new URI(addVersion(requestLink)), xml.toString());
            // Only 201 counts as a created chat, and the header map is read with a lowercase key.
            if (netResponseData != null && netResponseData.getCode() == 201) {
                final String location = netResponseData.getHeaders().get("Location".toLowerCase());
                if (location == null) {
                    return false;
                }

                // Fetching the new chat fills the links, the state and the first events, and
                // success depends on the state that document reports.
                updateChatSession(sendGetRequest(new URI(addVersion(location))));
                return isValidChatSession();
            }
            return false;
        } catch (URISyntaxException e) {
            e(e);
            return false;
        }
    }

    /**
     * Replaces the five XML special characters with their predefined entities, so "A&B" becomes
     * "A&amp;B"; every other character is copied.
     */
    private static String escapeXml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Starts from the given lines, or from an empty string, and appends name, phones, emails, SIM
     * and build info, each escaped. Lines queued before the chat started are added after a blank
     * line and then cleared.
     */
    private String preChatInfo(String preChatLines) {
        UserData userData = new UserData(application);

        JSONObject me = userData.getMe(true);

        String name = me.optString("name", null);
        // Each section creates the string only when needed, because the caller may pass null.
        // After the SIM line it is never null, so the result is always a string.
        if (name != null) {
            if (null == preChatLines) {
                preChatLines = "";
            }
            preChatLines += "<line>" + "Name: " + escapeXml(name) + "</line>";
        }

        JSONArray phones = me.optJSONArray("phones");
        if (phones != null && phones.length() > 0) {
            if (null == preChatLines) {
                preChatLines = "";
            }
            preChatLines += "<line>" + "Phones: ";
            // Numbers are joined with ", " inside one line, so ["1","2"] gives "<line>Phones: 1,
            // 2</line>".
            for (int i = 0; i != phones.length(); ++i) {
                preChatLines += escapeXml(phones.optString(i));
                if (i != phones.length() - 1) {
                    preChatLines += ", ";
                }
            }
            preChatLines += "</line>";
        }

        JSONArray emails = me.optJSONArray("emails");
        if (emails != null && emails.length() > 0) {
            if (null == preChatLines) {
                preChatLines = "";
            }
            preChatLines += "<line>" + "Emails: ";
            for (int i = 0; i != emails.length(); ++i) {
                preChatLines += escapeXml(emails.optString(i));
                if (i != emails.length() - 1) {
                    preChatLines += ", ";
                }
            }
            preChatLines += "</line>";
        }

        if (null == preChatLines) {
            preChatLines = "";
        }
        preChatLines += "<line>" + "SIM: " + escapeXml(userData.getSim().toJson().toString()) + "</line>";
        preChatLines += "<line>" + "Android: " + escapeXml(BuildInfo.instance.toJson(application).toString()) + "</line>";


        synchronized (pending) {
            if (pending.size() > 0) {
                // A line holding a single space separates the collected profile data from the
                // queued lines. Each queued line is prefixed with the name when one is known.
                preChatLines += "<line>" + " " + "</line>";
                for (String line : pending) {
                    preChatLines += "<line>" + (name != null ? escapeXml(name) + ": " : "") + escapeXml(line) + "</line>";
                }
                // Cleared here so the same lines are not sent again when the chat reaches
                // CHATTING.
                pending.clear();
            }
        }

        return preChatLines;
    }

    private void updateChatSession(JSONObject chatSession) {
        if (chatSession != null) {
            JSONObject chat = chatSession.optJSONObject("chat");
            if (chat != null) {
                updateChatLinks(chat.optJSONArray("link"));

                updateChatInfo(chat.optJSONObject("info"));

                JSONObject events = chat.optJSONObject("events");
                if (events != null) {
                    // The events field may hold an array of events or a single event object, so
                    // both shapes are handled.
                    JSONArray ev = events.optJSONArray("event");
                    if (ev != null) {
                        processEvents(ev);
                    } else {
                        processEvent(events.optJSONObject("event"));
                    }
                }
            }
            // Polling only continues when a chat document arrived; each such update schedules the
            // next check ten seconds later.
            if (!BaseApplication.IS_TEST) {
                scheduleNext(10 * 1000);
            }
        }
    }

    private void updateChatInfo(JSONObject info) {
        updateState(info);
    }

    private void processEvents(JSONArray events) {
        if (events != null) {
            for (int i = 0; i != events.length(); ++i) {
                processEvent(events.optJSONObject(i));
            }
        }
    }

    private void processEvent(final JSONObject ev) {
        if (ev != null) {
            final String type = ev.optString("@type");
            // Events are expected in rising id order. With lastEventId 5, events 3 and 5 are
            // dropped and event 6 is handled. The id advances for every type, including ignored
            // ones.
            long id = Long.parseLong(ev.optString("@id", "0"));
            if (id <= lastEventId) {
                return;
            }
            lastEventId = id;
            if ("state".equals(type)) {
                updateState(ev);
            } else if ("url".equals(type)) {
                // URL events are not handled
            } else if ("line".equals(type)) {
                // Lines marked as by "you" are skipped. Other lines are tagged with the profile
                // name and type chat and handed to messageManager on the executor.
                if (!"you".equals(ev.optString("by"))) {
                    try {
                        ev.put("from", profileName);
                        ev.put("type", "chat");
                    } catch (JSONException ignored) {
                    }
                    execute(new Runnable() {
                        @Override
                        public void run() {
                            messageManager.onMessage(ev);
                        }
                    });
                }
            } else if ("a2a-transfer".equals(type)) {

            }
        }
    }

    private void updateState(JSONObject ev) {
        String state = ev.optString("state");
        if ("waiting".equals(state)) {
            chatState = ChatState.WAITING;
        } else if ("chatting".equals(state)) {
            chatState = ChatState.CHATTING;
            // Entering CHATTING flushes the queue: lines are copied and cleared under the lock,
            // then sent on the executor through sendLine, which now posts them directly.
            if (pending.size() > 0) {
                final ArrayList<String> toSend = new ArrayList<String>();
                synchronized (pending) {
                    toSend.addAll(pending);
                    pending.clear();
                }
                execute(new Runnable() {
                    @Override
                    public void run() {
                        while (toSend.size() > 0) {
                            String line = toSend.remove(0);
                            sendLine(line);
                        }
                    }
                });
            }
        } else if ("ended".equals(state)) {
            chatState = ChatState.ENDED;
        }
    }

    private void updateChatLinks(JSONArray links) {
        if (links != null) {
            for (int i = 0; i != links.length(); ++i) {
                JSONObject link = links.optJSONObject(i);
                // An entry without @href sets its field to null, and rel values not listed are
                // ignored.
                final String rel = link.optString("@rel");
                if ("events".equals(rel)) {
                    chatEventsLink = link.optString("@href", null);
                } else if ("self".equals(rel)) {
                    chatSelfLink = link.optString("@href", null);
                } else if ("info".equals(rel)) {
                    chatInfoLink = link.optString("@href", null);
                } else if ("transcript-request".equals(rel)) {
                    chatTranscriptRequestLink = link.optString("@href", null);
                } else if ("next".equals(rel)) {
                    chatNextLink = link.optString("@href", null);
                } else if ("visit-session".equals(rel)) {
                    chatVisitSessionLink = link.optString("@href", null);
                }
            }
        }
    }

    private void scheduleNext(long millis) {
        if (isValidChatSession()) {
            executeDelayed(new Runnable() {
                @Override
                public void run() {
                    long now = Calendar.getInstance().getTimeInMillis();
                    // Polls no sooner than five seconds after the last manual update. If that
                    // update was 3000 ms ago, it waits again for 5000 - 3000 = 2000 ms; otherwise
                    // it makes an automatic ping.
                    if (now - lastUpdate < 5 * 1000) {
                        scheduleNext(lastUpdate + 5 * 1000 - now);
                    } else {
                        pingChat(false);
                    }
                }
            }, millis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Manual pings fetch chatNextLink and apply the result, which also schedules the next
     * automatic check. Automatic pings send no request. They return false, and after more than
     * 300000 ms without a user-driven update they set the state to NONE, which ends the session.
     */
    public boolean pingChat(boolean manual) {
        if (isValidChatSession()) {
            final long now = Calendar.getInstance().getTimeInMillis();
            if (manual) {
                lastUserDrivenUpdate = now;
                try {
                    updateChatSession(sendGetRequest(new URI(addVersion(chatNextLink))));
                    // Set only when the address parses; a bad link leaves the state as it was.
                    lastUpdate = now;
                } catch (URISyntaxException ignored) {
                }
            } else {
                if (now - lastUserDrivenUpdate > 5 * 60 * 1000) {
                    chatState = ChatState.NONE;
                }
                return false;
            }
        }
        return isValidChatSession();
    }

    public void sendLine(String line) {
        // Each newline-separated part is posted as its own line event, so "hi\nyo" makes two
        // requests.
        final String lines[] = line.split("\n");
        if (chatState == ChatState.CHATTING) {
            URI uri = null;
            try {
                uri = new URI(addVersion(chatEventsLink));
            } catch (URISyntaxException ignored) {
            }
            // When the events link does not parse, the lines are neither sent nor queued.
            if (uri != null) {
                for (String s : lines) {
                    sendPostRequest(uri, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><event type=\"line\"><text>" + escapeHtmlFull(s) + "</text></event>");
                }
            }
        } else {
            // While the state is WAITING the lines only wait in the queue. From NONE or ENDED, a
            // chat with default options and no callback is requested as well.
            Collections.addAll(pending, lines);
            if (chatState == ChatState.NONE || chatState == ChatState.ENDED) {
                requestChat(null, null, 0, null, null, null, null);
            }
        }
    }

    public void requestChat(final String skill, final String serviceQueue, final int maxWaitTime, final String agent, final String referrer, final String preChatLines, final ITypedCallback<LpServerLink> callback) {

        // Runs on the executor. Inside the runnable, this is the runnable itself, so a retry
        // repeats the whole check three seconds later until a chat is valid or started.
        execute(new Runnable() {

            private boolean start() {
                if (!isValidChatSession()) {
                    return startChat(visitChatRequestLink, visitorId, skill, serviceQueue, maxWaitTime, agent, referrer, preChatLines);
                }
                return true;
            }

            @Override
            public void run() {
                if (isValidChatSession()) {
                    okOrRetry(pingChat(true));
                } else {
                    if (!isValidVisitSession()) {
                        // pingVisit retries on its own until the visit succeeds, so this callback
                        // runs only afterwards and then starts the chat if needed.
                        pingVisit(new ITypedCallback<LpServerLink>() {
                            @Override
                            public void onSucceed(LpServerLink value) {
                                boolean ok = isValidVisitSession() && (isValidChatSession() || start());
                                okOrRetry(ok);
                            }
                        });
                    } else {
                        okOrRetry(start());
                    }
                }
            }

            private void okOrRetry(boolean ok) {
                if (ok) {
                    if (callback != null) {
                        callback.onSucceed((LpServerLink) LpChatSession.this);
                    }
                } else {
                    executeDelayed(this, 3, TimeUnit.SECONDS);
                }
            }
        });
    }

    /**
     * The callback is called without a null check, so it must be given. A valid chat gets a manual
     * ping, a valid visit a visit ping, and otherwise a visit is started, retrying every three
     * seconds until one of them succeeds.
     */
    public void pingVisit(final ITypedCallback<LpServerLink> callback) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (isValidChatSession()) {
                    okOrRetry(pingChat(true));
                } else {
                    if (isValidVisitSession()) {
                        okOrRetry(pingVisit());
                    } else {
                        okOrRetry(startVisit());
                    }
                }
            }

            private void okOrRetry(boolean ok) {
                if (ok) {
                    callback.onSucceed((LpServerLink) LpChatSession.this);
                } else {
                    executeDelayed(this, 3, TimeUnit.SECONDS);
                }
            }

        });
    }
}
