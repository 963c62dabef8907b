package org.fenberex.dialmyapp.encryption;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.phone.PhoneManager;

/**
 * The token that lets a page prove the user's number: today's date and the own number, encoded
 * with the package name as key (EncryptionUtil.decode reverses it). Empty without an own number.
 */
public class DMATokenEncryptor {
    public static String getToken(BaseApplication application) {
        // Reads the own number on every call, so the token follows any change to it.
        return EncryptionUtil.getToken(application.get(PhoneManager.class).getOwnNumber(), application.getPackageName());
    }
}
