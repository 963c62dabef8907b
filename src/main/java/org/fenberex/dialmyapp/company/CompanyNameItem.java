package org.fenberex.dialmyapp.company;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Item idx of one of the profile's arrays (phones, addresses, emails, websites), read live from
 * the profile's JSON.
 */
public class CompanyNameItem {
    protected final CompanyProfile companyProfile;
    private final String arrayKey;
    private final int idx;

    public CompanyNameItem(CompanyProfile companyProfile, String arrayKey, int idx) {
        this.companyProfile = companyProfile;
        this.arrayKey = arrayKey;
        this.idx = idx;
    }

    /**
     * Never null: a missing profile, array or item gives an empty object. The JSON is re-read on
     * every call.
     */
    public JSONObject getJSON() {
        JSONObject profile = companyProfile.getJSON();
        JSONArray items = profile != null ? profile.optJSONArray(arrayKey) : null;
        JSONObject item = items != null ? items.optJSONObject(idx) : null;
        return item != null ? item : new JSONObject();
    }

    /**
     * The item's own "name", as given, not localised.
     */
    public String getNonlocalName() {
        // Null when the item has no "name".
        return getJSON().optString("name", null);
    }
}
