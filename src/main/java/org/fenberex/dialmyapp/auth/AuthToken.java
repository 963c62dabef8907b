/*
 * Stores one authentication token and its expiry time in an encrypted preferences file, and falls
 * back to the default shared preferences when encryption is unavailable. Every accessor reopens
 * the store through getSecureSharedPreferences, so nothing is cached between calls. setToken
 * writes a token only when both the token and its validity are usable, and otherwise records the
 * reason. setTokenValidity reports a server-side check to the callback registered with
 * setCallback, and removes the token when the check failed.
 */
package org.fenberex.dialmyapp.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.userdata.DeviceIdUtil;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class AuthToken {
    private final static String SHARED_PREF_NAME = "DMA_secretSharedPrefs";
    private final static String DMA_AUTH_TOKEN = "DMA_authToken";
    private final static String DMA_AUTH_TOKEN_VALIDITY = "DMA_authTokenValidity";
    /**
     * Shared by every caller and called by setTokenValidity without a null check, so setCallback
     * must run first.
     */
    private static ITypedCallback<Boolean> callback;

    public static boolean hasToken(Context context) {
        return !TextUtils.isEmpty(getSecureSharedPreferences(context).getString(DMA_AUTH_TOKEN, null));
    }

    public static String getDeviceID(Context context) {
        return DeviceIdUtil.getDeviceId(context);
    }

    public static void setToken(Context context, long validity, String token, String reason) {
        PreferencesHolder preferences = new PreferencesHolder(getSecureSharedPreferences(context));
        // A rejected token leaves any previously stored token and validity in place and only
        // records the reason. The log shows an empty token as it is and masks a non-empty one as
        // "***".
        if (validity <= 0 || TextUtils.isEmpty(token)) {
            BaseApplication.i("will not store Auth Token, reason: " + reason +
                    " token: " + (TextUtils.isEmpty(token) ? token : "***") + " expiration: " + validity);
            preferences.putString("DMA_authTokenLastError", reason);
        } else {
            preferences.putLong(DMA_AUTH_TOKEN_VALIDITY, validity);
            preferences.putString(DMA_AUTH_TOKEN, token);
        }
    }

    public static void setTokenValidity(Context context, boolean success, String text) {
        if (success) {
            callback.onSucceed(true);
        } else {
            callback.onError(-1, text);
            // On failure the stored token and validity are removed after the error is reported, so
            // hasToken then returns false.
            deleteCurrentToken(context);
        }
    }

    public static boolean deleteCurrentToken(Context context) {
        PreferencesHolder preferences = new PreferencesHolder(getSecureSharedPreferences(context));
        preferences.remove(DMA_AUTH_TOKEN);
        preferences.remove(DMA_AUTH_TOKEN_VALIDITY);
        // Returns true whatever the store held.
        return true;
    }

    public static void setCallback(ITypedCallback<Boolean> cb) {
        callback = cb;
    }

    public static boolean isTokenExpiresSoon(Context context, long expirationPeriod) {
        long validity = getSecureSharedPreferences(context).getLong(DMA_AUTH_TOKEN_VALIDITY, 0);
        // Validity is compared as an absolute time in milliseconds. With validity at now + 60000
        // and expirationPeriod 300000, the difference 60000 is within the period, so the result is
        // true. With nothing stored, validity reads 0 and the result is true for any non-negative
        // period.
        return validity - System.currentTimeMillis() <= expirationPeriod;
    }

    public static String getToken(Context context) {
        return getSecureSharedPreferences(context).getString(DMA_AUTH_TOKEN, null);
    }

    public static long getTokenValidity(Context context) {
        return getSecureSharedPreferences(context).getLong(DMA_AUTH_TOKEN_VALIDITY, 0);
    }

    private static SharedPreferences getSecureSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = null;
        // Encrypted preferences need API 23 or later. Each call builds the AES-256-GCM master key
        // under the default alias and opens the file with SIV-encrypted keys and GCM-encrypted
        // values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                MasterKey.Builder builder = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS);
                MasterKey masterKey = builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
                sharedPreferences = EncryptedSharedPreferences.create(
                        context,
                        SHARED_PREF_NAME,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            } catch (GeneralSecurityException e) {
                BaseApplication.i("Exception in secured shared preferences=" + e);
            } catch (IOException e) {
                BaseApplication.i("Exception in secured shared preferences=" + e);
            }
        }

        // Reached on older devices or after either exception. The default preferences are a
        // separate, unencrypted file, so values written through one store are not visible through
        // the other.
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return sharedPreferences;
    }
}
