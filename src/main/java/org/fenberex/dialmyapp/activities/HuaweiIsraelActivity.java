/*
 * Opens a web page for the "HUAWEI Israel" company profile. Before the web view is created, it
 * picks a URL and passes it to the parent class in the intent's "url" extra. The URL is the
 * profile's own view if there is one, or otherwise a default page on the configured API server. A
 * public static flag, when true, makes the next onResume rerun the parent's after-creation step
 * one time.
 */
package org.fenberex.dialmyapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.ContextWrapperEx;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;

public class HuaweiIsraelActivity extends NotificationActivity {
    private CompanyProfileManager profileManager;
    private PhoneUtils phoneUtils;
    public static boolean shouldLoadOnResume = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This is put in before super.onCreate so the extra is already in the intent when the
		// parent's setup runs.
		getIntent().putExtra("no_title", true);
		super.onCreate(savedInstanceState);
	}

	public static void show(ContextWrapperEx application) {
		application.startActivity(createIntent(application));
	}

	public static Intent createIntent(ContextWrapperEx lucyApplication) {
		Intent theIntent = new Intent(lucyApplication, InboxActivity.class);
		// NEW_TASK lets a non-activity context start the screen. CLEAR_TOP reuses an InboxActivity
		// already in the task by finishing the activities above it.
		theIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return theIntent;
	}
    @Override
    protected void beforeWebViewCreated() {

        // Returning here skips both the "url" extra and super.beforeWebViewCreated.
        if (DMAController.getStoppedState(getApplicationContext())) {
            return;
        }
        String url = "http://" + RestClientConfiguration.getAPIServerHost(getApplicationContext()) + "/assets/lucy/standard.html?profile=HUAWEI Israel";
        String profileName = "HUAWEI Israel";
        CompanyProfile companyProfile = profileManager.getProfile(profileName);

        if (companyProfile != null) {
            String newUrl = companyProfile.getProfileView();
            // The default URL is replaced only when the profile exists and its view is non-empty.
            // A null or "" view keeps the default.
            if (!TextUtils.isEmpty(newUrl)) {
                url = newUrl;
            }
        }

        getIntent().putExtra("url", url);

        super.beforeWebViewCreated();
    }


    @Override
    protected void afterWebViewCreated() {
        super.afterWebViewCreated();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(shouldLoadOnResume) {
            // The flag is cleared first, so each setting of it triggers exactly one reload.
            shouldLoadOnResume = false;
            super.afterWebViewCreated();
        }


    }

}
