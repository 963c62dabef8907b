/*
 * Gives read access to one company's profile JSON, held by CompanyProfileManager under the profile
 * name. Each getter fetches the JSON again through getJSON, which returns the "draft" sub-object
 * instead when the USE_DRAFT_PROFILES preference is on and a draft exists. List getters return
 * lazy AbstractList views that build a new item wrapper on each get. Relative URLs are prefixed
 * through getFullUrl. Name, logo and version are fixed at construction. The logo and searchTitle,
 * when set, take precedence over the manager's short JSON.
 */
package org.fenberex.dialmyapp.company;

import android.text.TextUtils;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.BaseApplication;

public class CompanyProfile
{
    private final String      name;
    private final String      logo;
    private final long        version;
    public final CompanyProfileManager profileManager;

    private String searchTitle = null;

    public CompanyProfile(CompanyProfileManager profileManager,
                       String name, String logo, long version)
    {
        this.profileManager = profileManager;
        this.name = name;
        this.logo = logo;
        this.version = version;
    }

    /**
     * Refetched on every call, so later changes in the manager show up; a null profile JSON passes
     * through as null.
     */
    public JSONObject getJSON()
    {return pickCompanyProfileJSONToUse(profileManager.application, profileManager.getJSON(name));}


    public boolean notUsePhoneStateMethod()
    {
        JSONObject json = getJSON();
        if (json == null)
            return false;
        return json.optBoolean("not-use-phone-state-interception", false);
    }


    private static final String PHONES = "phones";
    private static final String ADDRESSES = "addresses";

    /**
     * Merges phones and addresses into one list of CompanyPhone, phones first.
     */
    public List<CompanyPhone> getPhones()
    {
        final JSONObject json = getJSON();
        if(json == null)
            return Collections.emptyList();

        JSONArray phones = json.optJSONArray(PHONES);
        JSONArray addrs = json.optJSONArray(ADDRESSES);

        // Lengths are captured once, so the list's size stays fixed even if the JSON changes
        // later.
        final int phonesLen = phones != null ? phones.length() : 0;
        final int addressesLen = addrs != null ? addrs.length() : 0;

        if(phonesLen + addressesLen > 0)
            return new AbstractList<CompanyPhone>() {
                @Override
                public CompanyPhone get(int location) {
                    // Indexes past the phones map into addresses; for example, with 2 phones and 3
                    // addresses, get(3) is address index 1.
                    if (location < phonesLen)
                        return new CompanyPhone(CompanyProfile.this, location, PHONES);
                    return new CompanyPhone(CompanyProfile.this, location - phonesLen, ADDRESSES);
                }

                @Override
                public int size() {
                    return phonesLen + addressesLen;
                }
            };

        return Collections.emptyList();
    }



    public void setSearchTitle(String title){this.searchTitle = title;}

    public List<CompanyEmail> getEmails() {
        final JSONObject json = getJSON();
        final JSONArray emails = json != null ? json.optJSONArray("emails") : null;
        if(emails == null || emails.length() == 0)
            return Collections.emptyList();

        return new AbstractList<CompanyEmail>() {
            @Override
            public CompanyEmail get(int location) {
                return new CompanyEmail(CompanyProfile.this, location);
            }

            @Override
            public int size() {
                // Unlike getPhones, size reads the length of the captured array on each call.
                return emails.length();
            }
        };
    }

    public List<CompanyWebsite> getWebsites() {
        final JSONObject json = getJSON();
        final JSONArray websites = json != null ? json.optJSONArray("websites") : null;
        if(websites == null || websites.length() == 0)
            return Collections.emptyList();

        return new AbstractList<CompanyWebsite>() {
            @Override
            public CompanyWebsite get(int location) {
                return new CompanyWebsite(CompanyProfile.this, location);
            }

            @Override
            public int size() {
                return websites.length();
            }
        };
    }


    public List<CompanyAddress> getAdresses() {
        final JSONObject json = getJSON();
        final JSONArray addresses = json != null ? json.optJSONArray("addresses") : null;
        if(addresses == null || addresses.length() == 0)
            return Collections.emptyList();

        return new AbstractList<CompanyAddress>() {
            @Override
            public CompanyAddress get(int location) {
                return new CompanyAddress(CompanyProfile.this, location);
            }

            @Override
            public int size() {
                return addresses.length();
            }
        };
    }


    public boolean isHangup()
    {
        JSONObject js = getJSON();
        return js != null && js.optBoolean("hangup");
    }

    public boolean isShowAd()
    {
        JSONObject js = getJSON();
        return js != null && js.optBoolean("show-ad", false);
    }

    public String getProfileView() {
        JSONObject json = getJSON();
        if(json != null) {
            return getFullUrl(json.optString("profile-view", null));
        } else {
            return null;
        }
    }

    /**
     * An explicit title wins; otherwise "search-title" comes from the short JSON, giving "" when
     * that key is missing.
     */
    public String getSearchTitle() {
        if (this.searchTitle != null)
            return this.searchTitle;
        JSONObject json = this.profileManager.getShortJSON(this.getName());
        if (json != null)
            return json.optString("search-title");
        return null;
    }

    public JSONObject getProfileViewApp() {
        JSONObject json = getJSON();
        if(json != null)
            return json.optJSONObject("profile-view-app");
        else
            return null;
    }

    public String getIncomingUrl()
    {
        JSONObject json = getJSON();
        if(json != null) {
            return getFullUrl(json.optString("incoming", null));
        } else {
            return null;
        }
    }

    public String getOutgoingUrl() {
        JSONObject json = getJSON();
        if(json != null) {
            return getFullUrl(json.optString("outgoing", null));
        } else {
            return null;
        }
    }

    public String getAppRoot() {
        JSONObject json = getJSON();
        if(json != null) {
            // Gives "" both when there is no profile and when the key is missing.
            return json.optString("app-root", "");
        } else {
            return "";
        }
    }

    public String getFullUrl(String url)
    {
        String baseUrl = TextUtils.isEmpty(url) ? ViewProfileActivity.getProfilePrefixAndSuffix(profileManager.application.getApplicationContext()) : ViewProfileActivity.getProfilePrefixOnly(profileManager.application.getApplicationContext());
        String fullUrl = baseUrl + url;

        // empty and absolute urls are returned unchanged
        if(TextUtils.isEmpty(url) || url.contains("://"))
            fullUrl = url;

        return fullUrl;
    }

    public String getLogo() {
        String preResult;
        // A logo passed to the constructor takes precedence; otherwise "logo" comes from the short
        // JSON, and either result goes through getFullUrl.
        if(logo != null) //logo is already set
            preResult = logo;
        else {
            JSONObject json = this.profileManager.getShortJSON(this.getName());
            if (json != null)
                preResult = json.optString("logo", null);
            else
                preResult = null;
        }
        return getFullUrl(preResult);
    }

    public boolean isSearchable() {
        JSONObject json = getJSON();
        // The key is read as "searcheable", and the method defaults to false.
        return (json != null) && json.optBoolean("searcheable", false);
    }

    public String getName() {return name;}

    public long getVersion() {
        return version;
    }

    public static JSONObject pickCompanyProfileJSONToUse(BaseApplication application, JSONObject companyProfileJSON)
    {
        // The preference is read on every call, so switching it takes effect on the next getter.
        Boolean useDraftProfiles = application.getPreferences().getBoolean("USE_DRAFT_PROFILES", false);

        JSONObject draftJson = companyProfileJSON != null ? companyProfileJSON.optJSONObject("draft") : null;
        // The draft is used only when the flag is on and a "draft" object exists; otherwise the
        // full JSON is returned, which may be null.
        if(useDraftProfiles && draftJson != null)
            return draftJson;
        else
            return companyProfileJSON;
    }
}
