package org.fenberex.dialmyapp.chat.liveperson;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * One profile's LivePerson link: its chat session, known to the page by key.
 */
public class LpServerLink extends LpChatSession {
    public final String key;

    public LpServerLink(BaseApplication application, String name, String siteId, String server, String appKey) {
        super(application, name, siteId, server, appKey);
        // Built from the same four values passed to the session, in the same order.
        key = LpServerLinkManager.buildKey(name, siteId, server, appKey);
    }
}
