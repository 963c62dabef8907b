package org.fenberex.dialmyapp.activities;

import android.content.Intent;
import android.os.Bundle;

import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;

/**
 * Chat with one company: its profile page, asked to open the chat.
 */
public class ViewChatActivity extends NotificationActivity {

    public static void show(CompanyProfileManager pm, String id) {
        CompanyProfile profile = pm.getProfile(id);
        // An unknown id opens nothing, and unlike ViewProfileActivity.show it posts no event.
        if (profile != null) {
            pm.application.startActivity(createIntent(pm, profile));
        }
    }

    public static Intent createIntent(CompanyProfileManager pm, CompanyProfile profile) {
        Bundle props = new Bundle();
        // Sent as sharedProps, where openChat asks the page to open the chat.
        props.putBoolean("openChat", true);
        return ViewProfileActivity.createIntent(pm.application, ViewChatActivity.class, profile,
                ViewProfileActivity.getProfileUrl(pm.application, profile)).putExtra("sharedProps", props);
    }
}
