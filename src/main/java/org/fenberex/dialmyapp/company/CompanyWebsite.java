/*
 * Exposes one entry of a profile's "websites" array; its URL is resolved through the owning
 * profile.
 */
package org.fenberex.dialmyapp.company;

public class CompanyWebsite extends CompanyNameItem {
    public CompanyWebsite(final CompanyProfile companyProfile, int index) {
        super(companyProfile, "websites", index);
    }

    public String getUrl() {
        final String s = getJSON().optString("url", null);
        // The 7-character "outapp:" prefix is stripped, so "outapp:x" becomes "x"; a missing url
        // stays null.
        final String url = (s != null && s.startsWith("outapp:")) ? s.substring(7) : s;
        return companyProfile.getFullUrl(url);
    }
}
