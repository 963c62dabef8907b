package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Sends SMS through the default SIM.
 */
public class SmsUtils {

    /**
     * Sends the text, split into parts when long, to the number as given (short codes included).
     * The page's locale is only logged. Without SEND_SMS the failure is logged.
     */
    public static void sendSMS(Context context, String to, String text, String locale) {
        BaseApplication.i("sendSMS to=" + to + " locale=" + locale);
        try {
            // From API 31 the SmsManager is taken from the context; getDefault is deprecated
            // there.
            SmsManager smsManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? context.getSystemService(SmsManager.class) : SmsManager.getDefault();
            // divideMessage gives one part per SMS, a single part when the text is short.
            smsManager.sendMultipartTextMessage(to, null, smsManager.divideMessage(text), null, null);
        } catch (RuntimeException e) {
            BaseApplication.e("sendSMS failed: " + e);
        }
    }
}
