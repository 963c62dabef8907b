package org.fenberex.dialmyapp.auth;

import android.content.Context;

/**
 * Supplied by the host app through InjectingRef.defineApplication. refreshToken should end with
 * AuthToken.setToken and AuthToken.setTokenValidity, which call back the waiting page.
 */
public interface ITokenVerification {
    /**
     * The outcome comes back through AuthToken, not through a return value.
     */
    void refreshToken(Context context, String currentToken);

    String encryptPhoneNumber(String phoneNumber);
}
