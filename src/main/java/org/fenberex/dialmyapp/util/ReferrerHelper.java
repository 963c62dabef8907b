package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Reads the Google Play install referrer once per install: the whole referrer goes into the user
 * data report, a "phonenumber" parameter in it helps own-number detection.
 */
public class ReferrerHelper {
    public static final String KEY_REFERRER_URL = "referrerUrl";
    private static final String KEY_REFERRER_PHONE = "dma_referrer_phonenumber";
    private static final String REFERRER_PHONE_PARAMETER = "phonenumber";

    public static void extractReferrer(Context context) {
        final PreferencesHolder preferences = new PreferencesHolder(context);
        // Any stored value, even "", means the referrer was read; until an OK response is stored,
        // every call asks again.
        if (preferences.getString(KEY_REFERRER_URL) != null) return;
        try {
            final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    try {
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            String referrer = client.getInstallReferrer().getInstallReferrer();
                            // A null referrer is stored as "" so the check above still stops later
                            // reads.
                            preferences.putString(KEY_REFERRER_URL, referrer == null ? "" : referrer);
                            // The "?" lets Uri parse the bare query, e.g.
                            // "utm_source=x&phonenumber=123" gives "123".
                            String phone = referrer == null ? null : Uri.parse("?" + referrer).getQueryParameter(REFERRER_PHONE_PARAMETER);
                            if (!TextUtils.isEmpty(phone)) preferences.putString(KEY_REFERRER_PHONE, phone);
                        } else {
                            BaseApplication.i("install referrer not available: " + responseCode);
                        }
                        client.endConnection();
                    } catch (Exception e) {
                        BaseApplication.i("install referrer: " + e);
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            BaseApplication.i("install referrer: " + e);
        }
    }
}
