package org.fenberex.dialmyapp.messages;

import android.Manifest;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;

import org.json.JSONObject;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.webview.R;

/**
 * Base for notifications read from a JSON payload; all getters tolerate missing keys.
 */
public abstract class JsonNotification {

    public static final String KEY_TEXT = "text";

    public static final String KEY_VIBRATE = "vibrate";
    public static final String KEY_SOUND = "sound";

    public static final String KEY_MESSAGE_1 = "message1";
    public static final String KEY_MESSAGE_2 = "message2";
    public static final String KEY_MESSAGE_3 = "message3";
    public static final String KEY_SUBJECT = "subject";

    protected final MessageManager messageManager;
    public final JSONObject notificationJson;

    public JsonNotification(MessageManager messageManager, JSONObject json) {
        this.messageManager = messageManager;
        this.notificationJson = json;
    }

    public String getTitle() {
        // "subject" wins over "text"; HTML markup is stripped to plain text, and null is returned
        // when neither key exists.
        String value = notificationJson.optString(KEY_SUBJECT, notificationJson.optString(KEY_TEXT, null));
        if (value == null) {
            return null;
        }
        return Html.fromHtml(value).toString();
    }

    protected String getContentText() {
        return notificationJson.optString(KEY_MESSAGE_1, null);
    }

    protected String getSubText() {
        return notificationJson.optString(KEY_MESSAGE_2, null);
    }

    protected String getContentInfo() {
        return notificationJson.optString(KEY_MESSAGE_3, null);
    }

    /**
     * Sound and vibration are opt-in: both default to false when the key is absent.
     */
    protected boolean getSound() {
        return notificationJson.optBoolean(KEY_SOUND, false);
    }

    protected boolean getVibrate() {
        return notificationJson.optBoolean(KEY_VIBRATE, false);
    }

    protected void vibrate() {
        // Vibration is skipped silently without the VIBRATE permission, rather than throwing.
        if (PermissionUtils.checkPermissionGranted(messageManager.application, Manifest.permission.VIBRATE)) {
            // A repeat index of -1 plays the MessageManager.VIBRATE pattern once.
            messageManager.application.getVibrator().vibrate(MessageManager.VIBRATE, -1);
        }
    }

    protected void sound() {
        Uri sound = Settings.System.DEFAULT_NOTIFICATION_URI;
        // A new AsyncPlayer is created per call, playing the default notification sound once on
        // the notification stream.
        AsyncPlayer player = new AsyncPlayer(messageManager.application.getString(R.string.dialmyapp_name));
        player.play(messageManager.application, sound, false, AudioManager.STREAM_NOTIFICATION);
    }
}
