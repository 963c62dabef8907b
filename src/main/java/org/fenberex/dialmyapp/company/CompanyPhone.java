/*
 * Reads one phone entry's settings from the JSON given by the base item, using the key and index
 * passed in. For hangup and the incoming and outgoing URLs, it falls back to the owning profile's
 * values. Every URL is resolved through the profile's getFullUrl, so relative paths get the
 * profile prefix.
 */
package org.fenberex.dialmyapp.company;

import android.text.TextUtils;

public class CompanyPhone extends CompanyNameItem
{
	public final CompanyProfile      companyProfile;

	/**
	 * The key selects the JSON array, which is "phones" or "addresses" when built by getPhones.
	 */
	public CompanyPhone(CompanyProfile profile, int idx, String key) {
		super(profile, key, idx);
		companyProfile = profile;
	}

	/**
	 * An entry without its own "hangup" takes the profile-wide setting.
	 */
	public boolean isHangup()
	{return getJSON().optBoolean("hangup", companyProfile.isHangup());}
	
	/**
	 * @return if there is NW restricted dialed number, DDD will be dialed too.
	 */
	public boolean nationalWideNumberDDD()
	{return getJSON().optBoolean("national-wide-number-ddd", false);}
	
	/**
	 * Falls back to the raw "phone" value when no display form is given.
	 */
	public String getDisplayPhone()
	{return getJSON().optString("display", getPhone());}

	public String getIncomingUrl()
	{return companyProfile.getFullUrl(getJSON().optString("incoming", companyProfile.getIncomingUrl()));}

	public String getOutgoingUrl() {
		String outgoingUrl = getJSON().optString("outgoing", companyProfile.getOutgoingUrl());
        String name = getNonlocalName();

        // Fills a "{{name}}" placeholder when a name exists; for example, "/out/{{name}}" with
        // name acme becomes "/out/acme", then gets the profile prefix; with no name the template
        // passes through unchanged.
        return companyProfile.getFullUrl(outgoingUrl != null && name != null ? outgoingUrl.replace("{{name}}", name) : outgoingUrl);
    }

	public String getOutgoingAfterFinishUrl() {
		// With no default, optString yields "" for a missing key, and getFullUrl returns ""
		// unchanged.
		String outgoingUrl = getJSON().optString("outgoing-after-finish");
        String name = getNonlocalName();
		return companyProfile.getFullUrl(outgoingUrl != null && name != null ? outgoingUrl.replace("{{name}}", name) : outgoingUrl);
	}

	public String getPhone()
	{return getJSON().optString("phone",null);}
	
	public boolean isSmsSender()
	{return getJSON().optBoolean("sms-sender");}
	
	public boolean isRemoveSms()
	{return getJSON().optBoolean("remove-sms");}
	
	public boolean isSilentMode()
	{return getJSON().optBoolean("silent-mode");}
	
	public int openAfterDelay()
	{return getJSON().optInt("open-after-delay", 0);}

	/**
	 * Defaults to 10 when the entry has no "silent-mode-rp".
	 */
	public long getSilentModeDurationRoundPeriod()
	{return getJSON().optLong("silent-mode-rp", 10);}

	public long getMaxTimeShowProfileAfterFinish()
	{return getJSON().optLong("max-time-after-finish", 0);}

	/**
	 * True exactly when the after-finish URL read above would be non-empty.
	 */
	public boolean isShowAfterFinish() {return !TextUtils.isEmpty(getJSON().optString("outgoing-after-finish"));}
	
	public boolean isDontStore()
	{return getJSON().optBoolean("dont-store");}
}
