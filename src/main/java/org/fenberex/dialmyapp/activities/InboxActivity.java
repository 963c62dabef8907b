package org.fenberex.dialmyapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.ContextWrapperEx;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.MessageManager;

/**
 * Message inbox: the "inbox-view" page of the default sender's profile, else that profile's page.
 */
public class InboxActivity extends NotificationActivity {
    private CompanyProfileManager profileManager;
    /**
     * Another class sets this to reload the page on the next resume. onResume clears it before
     * reloading, so each request reloads once.
     */
    public static boolean shouldLoadOnResume = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the extra is already present when NotificationActivity
        // checks it.
        getIntent().putExtra("no_title", true);
        super.onCreate(savedInstanceState);
    }

    public static Intent createIntent(ContextWrapperEx application) {
        return new Intent(application, InboxActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    protected void beforeWebViewCreated() {
        CompanyProfile profile = profileManager.getProfile(MessageManager.DEFAULT);
        JSONObject json = profile != null ? profile.getJSON() : null;
        // An empty or missing "inbox-view" ends up as an empty url and falls through to the check
        // below.
        String url = json != null ? profile.getFullUrl(json.optString("inbox-view", null)) : null;
        if (TextUtils.isEmpty(url)) {
            // With no profile loaded, this falls back to the standard page for DEFAULT.
            url = profile != null ? ViewProfileActivity.getProfileUrl(this, profile)
                    : ViewProfileActivity.getProfilePrefixAndSuffix(this) + MessageManager.DEFAULT;
        }
        // Stored before calling super, so the base class sees the chosen URL.
        getIntent().putExtra(EXTRA_URL, url);
        super.beforeWebViewCreated();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldLoadOnResume) {
            shouldLoadOnResume = false;
            afterWebViewCreated();
        }
    }
}
