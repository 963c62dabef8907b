/*
 * Builds a profile straight from one JSON object: name from "profile", logo from "logo", and
 * version from "version" or else the given fallback. That same object is kept and returned as its
 * JSON.
 */
package org.fenberex.dialmyapp.company;

import org.json.JSONObject;

public class UpdatedCompanyProfile extends CompanyProfile {

    private final JSONObject jsonObject;

    public UpdatedCompanyProfile(CompanyProfileManager companyProfileManager, JSONObject jsonObject, long version) {
        super(companyProfileManager, jsonObject.optString("profile", null), jsonObject.optString("logo", null), jsonObject.optLong("version", version));
        this.jsonObject = jsonObject;
    }

    @Override
    public JSONObject getJSON() {
        return this.jsonObject;
    }
}
