package org.fenberex.dialmyapp.util;

import android.content.Context;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.BuildConfig;

/**
 * The user's consent to send private data (own number, user data); unset means the build default.
 */
public class RequestSendPrivateInfoHelper {
    private static final String DMA_SEND_PRIVATE_INFO = "DMA_SEND_PRIVATE_INFO";

    public static boolean isSendPrivateInfoApproved(Context context) {
        // Until the user chooses, the build's SEND_PRIVATE_INFO decides; a stored choice wins over
        // any build default.
        return new PreferencesHolder(context).getBoolean(DMA_SEND_PRIVATE_INFO, BuildConfig.SEND_PRIVATE_INFO);
    }

    public static void setSendPrivateInfoValue(Context context, boolean approved) {
        new PreferencesHolder(context).putBoolean(DMA_SEND_PRIVATE_INFO, approved);
    }
}
