package org.fenberex.dialmyapp.messages;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Notification parsed from a push payload; KEY_TYPE selects how it is presented.
 */
public class LucyNotification extends JsonNotification {

    public static final String KEY_TYPE = "type";
    public static final String KEY_WHERE = "where";
    public static final String KEY_URL = "url";
    public static final String KEY_FROM = "from";
    public static final String KEY_LOGO = "logo";
    public static final String KEY_TEXT = "text";
    public static final String KEY_BANNER_URL = "banner_url";
    public static final String KEY_DATA = "data";

    public static final String KEY_TYPE_VALUE_NOTIFICATION = "notification";
    public static final String KEY_TYPE_VALUE_POPUP = "popup";
    public static final String KEY_TYPE_VALUE_CHAT = "chat";
    public static final String KEY_TYPE_VALUE_WEB = "web";
    public static final String KEY_WHERE_VALUE_BROWSER = "browser";

    /**
     * GCMManager.onMessage checks incoming "type" values against this list; a type missing here
     * goes to the client layer instead of being handled.
     */
    public static final List<String> keyTypes = new ArrayList<String>() {
        {
            add(KEY_TYPE_VALUE_NOTIFICATION);
            add(KEY_TYPE_VALUE_POPUP);
            add(KEY_TYPE_VALUE_CHAT);
            add(KEY_TYPE_VALUE_WEB);
            add(KEY_WHERE_VALUE_BROWSER);
        }
    };

    public LucyNotification(MessageManager messageManager, JSONObject json) {
        super(messageManager, json);
    }

    public String getUrl() {
        return notificationJson.optString(KEY_URL, null);
    }

    protected String getType() {
        // A missing type is treated as a plain notification.
        return notificationJson.optString(KEY_TYPE, KEY_TYPE_VALUE_NOTIFICATION);
    }

    public String getWhere() {
        return notificationJson.optString(KEY_WHERE, KEY_WHERE_VALUE_BROWSER);
    }

    public String getLogo() {
        // optString without a fallback returns an empty string, not null, when the key is absent.
        return notificationJson.optString(KEY_LOGO);
    }

    public String getFrom() {
        return notificationJson.optString(KEY_FROM);
    }
}
