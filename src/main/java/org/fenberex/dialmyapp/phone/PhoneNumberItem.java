package org.fenberex.dialmyapp.phone;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.Serializable;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.webview.BuildConfig;

/**
 * Serializable phone entry. For the tel type, number holds the national number as digits and
 * countryCode holds the numeric calling code. Keep serialVersionUID unchanged while stored
 * instances must stay readable.
 */
public class PhoneNumberItem implements Serializable {
	private static final long serialVersionUID = 4539359941794843700L;
	public static String TYPE_TEL = "tel";
	public static String TYPE_SKYPE= "skype";

	private String id;
	private String type;

	private String label;
	private String number;
	private String extension;
	private String countryCode;
	private String userId;

	private boolean ownAndroidPhoneNumber;

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}

	public void setCountryCode(String country) {
		this.countryCode = country;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public boolean isSkypeNumber(){
		return "skype".equals(type);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setType(String type) {
		this.type = type;
	}


	public String getType() {
		return type;
	}

	/**
	 * isoCode is only used when number has no leading '+'. Example: "+52 55 1234 5678" gives
	 * countryCode "52" and number "5512345678". Throws when number cannot be parsed.
	 */
	public void setRawNumber(String number, String countryIso) throws Exception {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber p = phoneUtil.parse(number, countryIso);
		countryCode = String.valueOf(p.getCountryCode());
		this.number = String.valueOf(p.getNationalNumber());
		type = TYPE_TEL;
	}



	/**
	 * The region argument has no effect here, because the parsed string always starts with '+'.
	 * Throws when countryCode or number is not numeric.
	 */
	public boolean isValid() throws Exception {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		return phoneUtil.isValidNumber(phoneUtil.parse(String.format("+%s%s", countryCode, number), countryCode));
	}
	
	/**
	 * Formats the number as dialed from region iso. If the fields cannot be parsed, the raw number
	 * is returned.
	 */
	public String getFormattedNumber(String iso) {
		String ret = "";
		Log.e(BaseApplication.TAG,"ret: "+ret);
		if(isSkypeNumber()){
			ret = getNumber();
		}else{
			try {
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				Phonenumber.PhoneNumber p = new Phonenumber.PhoneNumber();
				p.setCountryCode(Integer.parseInt(countryCode));
				if (extension != null && !"".equals(extension))
					p.setExtension(extension);				
				p.setNationalNumber(Long.parseLong(number));				
				ret = phoneUtil.formatOutOfCountryCallingNumber(p, iso);
			} catch (Exception e) {
				ret = getNumber();
				Log.e(BaseApplication.TAG,"NewPhoneNumber: "+e.getMessage(),e);
			}
		}		
		return ret;
	}	
	
	/**
	 * Produces an E.164 tel URI. An extension is appended after a comma, which dialers treat as a
	 * pause. Non-numeric fields fall back to "tel:" plus the raw number.
	 */
	public String getRawURI() {
		String ret = "";
		Log.e(BaseApplication.TAG,"ret: "+ret);
		if(isSkypeNumber()){
			ret = "skype:"+getNumber();
		}else{			
			try {
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				Phonenumber.PhoneNumber p = new Phonenumber.PhoneNumber();
				p.setCountryCode(Integer.parseInt(countryCode));
				if (extension != null && !"".equals(extension))
					p.setExtension(extension);				
				p.setNationalNumber(Long.parseLong(number));
				p.getRawInput();
				ret = phoneUtil.format(p,PhoneNumberFormat.E164);
				ret = "tel:"+ret;
				if (p.hasExtension())
					ret+=","+p.getExtension();
			} catch (Exception e) {
				ret = "tel:"+getNumber();
				Log.e(BaseApplication.TAG,"NewPhoneNumber: "+e.getMessage(),e);
			}
		}
		return ret;
	}

    public static String getFormattedNumberForSkype(String phone, String isoCode) {
        return getFormattedNumberForSkype(phone, isoCode, null);
    }

    /**
     * Returns "" for null input. Build flags can route to the simple formats. Otherwise the digits
     * are first tried as an international number by prepending '+', so a national number whose
     * digits also form a valid international number is taken as international. On a parse failure
     * the input is returned unchanged.
     */
    public static String getFormattedNumberForSkype(String phone, String isoCode, Context context) {
		BaseApplication.i("start utils.parse " + phone);

		if (phone==null) return "";

        if (BuildConfig.SIMPLE_BRAZIL_PHONE_FORMAT && "BR".equalsIgnoreCase(isoCode)) {
            return getFormattedNumberSimpleFormatBrazil(phone, isoCode, context, true);
        }

		// Prepends +52 to any number without '+', without checking its digits or isoCode.
		if(BuildConfig.SIMPLE_MEXICO_PHONE_FORMAT){
            if(!phone.startsWith("+")) {
                phone = "+52" + phone;
                BaseApplication.i("end utils.parse added mexico code manually " + phone);
                return phone;
            }
            else{
                BaseApplication.i("end utils.parse don't change number" + phone);
                return phone;
            }
		}

		try {
            boolean isNumberValid = false;
			PhoneNumberUtil utils = PhoneNumberUtil.getInstance();
			BaseApplication.i("start utils.parse");

            if (!phone.startsWith("+")) {
                try {
                    isNumberValid = utils.isValidNumber(utils.parse("+" + phone, ""));
                } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                    BaseApplication.i("isAlmostValidNumber err: " + e.getLocalizedMessage());
                }
            }
            if (isNumberValid) {
                phone = "+" + phone;
                BaseApplication.i("end utils.parse: adding \"+\"");
            } else {
                Phonenumber.PhoneNumber uglyPhone = utils.parse(phone, isoCode);
                BaseApplication.i("end utils.parse");
                phone = utils.format(uglyPhone, PhoneNumberFormat.E164);
            }
		} catch (NumberParseException e) {
		} catch (Throwable e) {
			Log.e(BaseApplication.TAG, "NewPhoneNumber: " + e.getMessage(), e);
		}
		BaseApplication.i("end utils.parse"+phone);
		return phone;
	}

    /**
     * Adds +55 when missing and removes one leading zero after it, so "+550" followed by digits
     * becomes "+55" followed by the same digits.
     */
    public static String getFormattedNumberSimpleFormatBrazil(String phone, String isoCode, Context context, boolean keepRegion) {
        if(!phone.startsWith("+")){
            phone = "+55"+phone;
        }
        if (phone.startsWith("+550")){
            phone = "+55"+phone.substring(4);
        }
        String networkPortion = PhoneNumberUtils.extractNetworkPortion(phone);
        String postDialPortion = PhoneNumberUtils.extractPostDialPortion(phone);
        BaseApplication.i("networkPortion=" + networkPortion + " restPortion=" + postDialPortion);

        // At 15 or more characters, the two characters after +55 are dropped.
        if (networkPortion.length()>=15){
            phone = "+55" + networkPortion.substring(phone.startsWith("+550") ? 6 : 5)+postDialPortion;
        }

        // With a context and at most 12 characters, the stored DMA_PHONE_LAC is inserted after
        // +55; it is empty when unset. Example: "+5587654321" with LAC "21" becomes
        // "+552187654321".
        if (context != null && networkPortion.length()<=12){
            int prefixSize = networkPortion.startsWith("+550") ? 4 : 3;
            phone = "+55"+ PreferenceManager.getDefaultSharedPreferences(context).getString("DMA_PHONE_LAC", "") +networkPortion.substring(prefixSize) + postDialPortion;
        }
        if (!keepRegion && phone.length() > 12){
            phone = "+55" + phone.substring(5);
        }

        BaseApplication.i("end utils.parse added brazil code manually " + phone);
        return phone;
    }

	/**
	 * Returns "" when formatting fails.
	 */
	public static String getFormattedNumberForDial(Phonenumber.PhoneNumber number) {
		String ret = "";
		try {
			PhoneNumberUtil utils = PhoneNumberUtil.getInstance();
			ret = utils.format(number, PhoneNumberFormat.E164);
		} catch (Exception e) {
			Log.e(BaseApplication.TAG,"NewPhoneNumber"+e.getMessage(),e);
		}
		return ret;
	}	

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public String getEntityServerPath(){
		return "contactPoint/";
	}

	public boolean isOwnAndroidPhoneNumber() {
		return ownAndroidPhoneNumber;
	}

	public void setOwnAndroidPhoneNumber(boolean ownAndroidPhoneNumber) {
		this.ownAndroidPhoneNumber = ownAndroidPhoneNumber;
	}
}
