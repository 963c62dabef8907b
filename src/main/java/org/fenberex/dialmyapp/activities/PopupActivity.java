package org.fenberex.dialmyapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.LucyNotification;
import org.fenberex.dialmyapp.messages.MessageManager;

/**
 * Pushed message shown over the lock screen: its own URL, else its sender's profile page, with the
 * message as the page's push data.
 */
public class PopupActivity extends NotificationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Added before super.onCreate, so the window shows over the keyguard and turns the screen
        // on from the start.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    public static void show(CompanyProfileManager pm, LucyNotification notification) {
        // Opened by the user, so the page counts an open.
        show(pm, notification, false);
    }

    /** noOpenEvent: the popup opened by itself (a push), so the page does not count an open. */
    public static void show(CompanyProfileManager pm, LucyNotification notification, boolean noOpenEvent) {
        pm.application.startActivity(createIntent(pm, notification).putExtra("noOpenEvent", noOpenEvent));
    }

    public static Intent createIntent(CompanyProfileManager pm, LucyNotification notification) {
        String from = notification.getFrom();
        String url = notification.getUrl();
        // With no URL of its own, the popup opens the sender's standard profile page, with the
        // name URI-encoded.
        if (TextUtils.isEmpty(url)) {
            url = ViewProfileActivity.getProfilePrefixAndSuffix(pm.application) + MessageManager.encodeURIComponent(from);
        }
        // NEW_TASK lets the application context start it. CLEAR_TOP drops screens that sit above
        // an existing popup.
        return new Intent(pm.application, PopupActivity.class).putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, from).putExtra(EXTRA_ICON, notification.getLogo())
                .putExtra(EXTRA_PUSH_DATA, notification.notificationJson.toString())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
