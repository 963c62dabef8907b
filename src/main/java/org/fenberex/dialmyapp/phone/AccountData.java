package org.fenberex.dialmyapp.phone;

import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;

/**
 * What the device tells of its user: the numbers it may have, most certain first, and e-mails.
 */
public class AccountData {
    /**
     * LinkedHashSet drops duplicates and keeps the first insertion's place, so the order callers
     * add in is the order sent.
     */
    private final Set<String> guessedNumbers = new LinkedHashSet<String>();
    final Set<String> emails = new LinkedHashSet<String>();

    void addNumber(String number) {
        // Null and empty numbers are skipped, so "" defaults from preferences add nothing.
        if (!TextUtils.isEmpty(number)) {
            guessedNumbers.add(number);
        }
    }

    public Set<String> getGuessedNumbers() {
        // The live set, not a copy; changes show in later toJson calls.
        return guessedNumbers;
    }

    /**
     * The "me" object {phones[], emails[]}. Phones are left out unless withPhones and the user
     * accepted sending private info.
     */
    public JSONObject toJson(boolean withPhones, BaseApplication application) {
        JSONObject me = new JSONObject();
        try {
            if (withPhones && RequestSendPrivateInfoHelper.isSendPrivateInfoApproved(application)) {
                // Without approval the "phones" key is absent, not an empty array.
                me.put("phones", new JSONArray(guessedNumbers));
            }
            me.put("emails", new JSONArray(emails));
        } catch (JSONException e) {
            // only strings are put
        }
        return me;
    }
}
