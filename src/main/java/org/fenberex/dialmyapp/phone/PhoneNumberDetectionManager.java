package org.fenberex.dialmyapp.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.encryption.Base64;
import org.fenberex.dialmyapp.netconnection.responseparsers.JsonResponseParser;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.util.Actor;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.BuildConfig;

/**
 * Resolves the device's own number. Sources are tried in order: the in-memory value, the stored
 * map entry, the referrer preference, then an HTTP lookup driven by the reporting cycle.
 */
public class PhoneNumberDetectionManager extends ValueReportingSubsystem{

	public static final String NAME = "PhoneNumberDetectionManager";
	public static final Long DEFAULT_UPDATE_PERIOD = DateUtils.DAY_IN_MILLIS; // 1 day

    private static final String KEY_MITELCEL_USER_PHONE = "USER_PHONE";
    /**
     * The length bounds can be overridden through these preference keys.
     */
    private static final String KEY_MIN_MSISDN_LENGTH = "DMA_MIN_MSISDN_LENGTH_PNDM";
    private static final String KEY_MAX_MSISDN_LENGTH = "DMA_MAX_MSISDN_LENGTH_PNDM";
    private static final String KEY_LINE_NUMBER_DETECTION_DELAY = "DMA_LINE_NUMBER_DETECTION_DELAY_PNDM";

    private static final int MIN_MSISDN_LENGTH = 5; //number is >5 symbols
    private static final int MAX_MSISDN_LENGTH = 15; //number is <15 symbols

    private static final int DEFAULT_LINE_NUMBER_DETECTION_DELAY = 20; //20 seconds
	
	private volatile long lastScheduledUpdate = 0;
    private static final int SECONDS_IN_MINUTE = 60;

    private String miPhoneId = null;
	private PhoneUtils phoneUtils;

    private volatile String currentPhoneNumber;

    private static final String SIM_CARD_SERIAL = "DMA_SIM_CARD_SERIAL";
    private static final String NOT_DETECTED_SIM_CARD = "NOT_DETECTED_SIM_CARD";
    private static final String SIM_CARD_PHONE_NUMBER_MAP_KEY = "DMA_SIM_CARD_PHONE_NUMBER_MAP_KEY";

    private static final String TELCEL_NUMBER_PREF_KEY = "telcelNumberKey";

    public PhoneNumberDetectionManager(Context application){
		super(application, NAME, "");
        final String phoneNumberFromMap = validateMSISDN(this.application, getPhoneNumberFromMap());
        if (TextUtils.isEmpty(currentPhoneNumber)){
            currentPhoneNumber = phoneNumberFromMap;
        }
        int detectionDelay = this.application.getPreferences().getInt(KEY_LINE_NUMBER_DETECTION_DELAY, DEFAULT_LINE_NUMBER_DETECTION_DELAY);
        // phoneNumberFromMap holds the validated value, so a stored but invalid entry counts as
        // empty and gets overwritten here. The delay is in seconds; the default is 20 and a
        // preference can override it.
        this.application.executeDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PhoneNumberDetectionManager.this.application);
                if(!sharedPreferences.getBoolean("DMA_SEND_PRIVATE_INFO", BuildConfig.SEND_PRIVATE_INFO)){
                    BaseApplication.i("Do not send phone number as user is not accepted privacy policy");
                    return;
                }
                if (TextUtils.isEmpty(phoneNumberFromMap) && !TextUtils.isEmpty(currentPhoneNumber)){
                    putPhoneNumberToMap(currentPhoneNumber);
                }
            }
        }, detectionDelay, TimeUnit.SECONDS);
	}

    @Override
    protected synchronized boolean doSend(Object wantToSend) throws Exception {
        // Always returns false because it only triggers the lookup. The timestamp is taken before
        // the lookup starts, so repeat calls within one minute are dropped even if the lookup
        // fails at once.
        if (!TextUtils.isEmpty(currentPhoneNumber)) return false;
        if(System.currentTimeMillis() - lastScheduledUpdate < DateUtils.MINUTE_IN_MILLIS) {
            return false;
        }
        lastScheduledUpdate = System.currentTimeMillis();
        retrieveTelcelPhoneNumber();
        return false;
    }
	
	@Override
	protected Object wantToSend() {
        // Gives a non-null token only when the number is unknown, the SIM matches the operator and
        // country, mobile data is on, and the device is not on Wi-Fi. The lookup is only attempted
        // over the cellular connection.
        if (!TextUtils.isEmpty(currentPhoneNumber)) return null;
		String simOperatorName = telephonyManager.getSimOperatorName();
        String simCountryISO = telephonyManager.getSimCountryIso();

		if (simOperatorName.equalsIgnoreCase("telcel") && "MX".equalsIgnoreCase(simCountryISO)) {
            if (!ifMobileDataEnabled() || !networkManager.ifNetworkAvailable()) {
                //no mobile data connection, retry later
                scheduleNextUpdate();
                return null;
            }
			if (networkManager.ifOnWifi()){
                //retry later when not on Wi-Fi
                scheduleNextUpdate();
                return null;
			}
			return "getTelcelPhone";
		}
		return null;
	}

    @Override
    protected Long getDefaultUpdatePeriod() {
        return DEFAULT_UPDATE_PERIOD;
    }

    private boolean ifMobileDataEnabled(){
        // The mobile_data setting is read from Secure below API 17 and from Global from API 17 on.
        // A missing setting reads as 1, which counts as enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
            return Settings.Secure.getInt(application.getContentResolver(), "mobile_data", 1) == 1;
        } else {
            return Settings.Global.getInt(application.getContentResolver(), "mobile_data", 1) == 1;
        }
    }

	/**
	 * Fills and returns the same object it was given. If a JSONException occurs, the header may be
	 * left partly filled.
	 */
	public synchronized JSONObject addExtraHeader(JSONObject extraHeader) {
		try {
			final String ownPhoneNumber = getOwnNumber();
			extraHeader.putOpt("linenumber",ownPhoneNumber);
			if(preferences.getBoolean("DMA_SEND_EXTRA_MITELCEL_PHONE", BuildConfig.DMA_SEND_EXTRA_MITELCEL_PHONE)){
				String miTelcelPhoneNumber = getMiTelcelPhoneNumber();
				if(!TextUtils.isEmpty(miTelcelPhoneNumber)){
					extraHeader.putOpt("miTelcelPhone", miTelcelPhoneNumber);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return extraHeader;
	}

	public synchronized String getMiTelcelPhoneNumber(){
		String miPhoneNumber = preferences.getString(KEY_MITELCEL_USER_PHONE);

		//only numbers without a leading + are formatted and returned
		if(!TextUtils.isEmpty(miPhoneNumber) && !miPhoneNumber.startsWith("+")){
			String formattedPhone = PhoneNumberItem.getFormattedNumberForSkype(miPhoneNumber, phoneUtils.getSimCountryIsoCode(false));
			i("miTelcelPhoneNumber="+miPhoneNumber + " formatted phone="+formattedPhone);
			miPhoneNumber = formattedPhone;

		}else{
			miPhoneNumber = null;
		}

		return miPhoneNumber;
	}

    /**
     * Returns the SHA-256 of the stored user_pass, taken over its UTF-8 bytes, then Base64- and
     * URL-encoded. Returns null when nothing is stored or hashing fails.
     */
    public synchronized String getMiTelcelId(){

        PreferencesHolder preferencesManager = new PreferencesHolder(application.getSharedPreferences("com.speedymovil.sdk.sso.cookie", Context.MODE_PRIVATE));
        String userPass = preferencesManager.getString("user_pass");
        String encodedString = null;

        if(!TextUtils.isEmpty(userPass)){
            try {

                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] digest = md.digest(userPass.getBytes("UTF-8"));
                encodedString = Base64.getEncoder().encodeToString(digest);
                encodedString = URLEncoder.encode(encodedString, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                encodedString = null;
            }
        }
        return encodedString;
    }

    /**
     * Never returns null. Without privacy consent it returns an empty string. Only the first two
     * sources are validated; the referrer value is used as stored.
     */
    public synchronized String getOwnNumber(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        if(!sharedPreferences.getBoolean("DMA_SEND_PRIVATE_INFO", BuildConfig.SEND_PRIVATE_INFO)){
            BaseApplication.i("Do not send phone number as user is not accepted privacy policy");
            return "";
        }
        String ownPhoneNumber = "";
        if(!TextUtils.isEmpty(currentPhoneNumber)) {
            // Revalidated on every call, because setOwnPhoneNumber stores its argument unchecked.
            // A value with separators comes out as digits only.
            ownPhoneNumber = validateMSISDN(application, currentPhoneNumber);
        }
        if (TextUtils.isEmpty(ownPhoneNumber)){
            ownPhoneNumber = validateMSISDN(application, getPhoneNumberFromMap());
        }

        if (TextUtils.isEmpty(ownPhoneNumber)){
            ownPhoneNumber = application.getPreferences().getString("dma_referrer_phonenumber", "");
        }

        // Starts a report cycle and returns empty for this call. A number found by that cycle is
        // seen only by later calls.
        if (TextUtils.isEmpty(ownPhoneNumber) && application.getConfiguration().shouldDiscoverTelcelPhoneNumberOverWebPage()){
            this.tryReport();
            i("ownPhoneNumber=");
            i("trying to get phonenumber from web");
            return "";
        }

        // Numbers that already start with '+' are returned as they are. Others are formatted using
        // the SIM country.
        if (!TextUtils.isEmpty(ownPhoneNumber) && !ownPhoneNumber.startsWith("+")){
            String formattedPhone = PhoneNumberItem.getFormattedNumberForSkype(ownPhoneNumber, phoneUtils.getSimCountryIsoCode(false));
            i("ownPhoneNumber="+ownPhoneNumber + " formatted phone="+formattedPhone);
            ownPhoneNumber = formattedPhone;

        }else{
            i("ownPhoneNumber="+ownPhoneNumber);
        }
        return ownPhoneNumber;
    }

    /**
     * Length is checked on the raw candidate before non-digits are stripped, and both bounds are
     * exclusive. With defaults of 5 and 15, "5512345678" (10 chars) passes unchanged, while "+52
     * 55 1234 5678" (16 chars) is rejected even though it has only 12 digits. Returns null for
     * empty input, an out-of-range length, or no digits.
     */
    public static String validateMSISDN(BaseApplication application, String msisdnCandidate){
        BaseApplication.i("validateMSISDN : " + msisdnCandidate);
        try {
            if( TextUtils.isEmpty(msisdnCandidate) ) return null;
            int minMsisdnSize = application.getPreferences().getInt(KEY_MIN_MSISDN_LENGTH, MIN_MSISDN_LENGTH);
            int maxMsisdnSize = application.getPreferences().getInt(KEY_MAX_MSISDN_LENGTH, MAX_MSISDN_LENGTH);
            if (msisdnCandidate.length() > minMsisdnSize && msisdnCandidate.length() < maxMsisdnSize ) {
                BaseApplication.i("validateMSISDN length OK " + msisdnCandidate);
                msisdnCandidate = msisdnCandidate.replaceAll("[^0-9]", "");
                BaseApplication.i("validateMSISDN only numbers " + msisdnCandidate);
                if (!TextUtils.isEmpty(msisdnCandidate)) {
                    BaseApplication.i("validatedMSISDN " + msisdnCandidate);
                    return msisdnCandidate;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets the in-memory number and persists it, with no validation and no consent check.
     */
    public void setOwnPhoneNumber(String number){
		i("setting custom phoneNumber="+number);
		currentPhoneNumber = number;
        putPhoneNumberToMap(number);
	}

	public void retrieveTelcelPhoneNumber(){
        BaseApplication.i("retrieveTelcelPhoneNumber");
		String simOperatorName = telephonyManager.getSimOperatorName();
        String simCountryISO = telephonyManager.getSimCountryIso();

		if (simOperatorName.equalsIgnoreCase("telcel") && "MX".equalsIgnoreCase(simCountryISO)) {
            if(!ifMobileDataEnabled()){
                scheduleNextUpdate("", System.currentTimeMillis());
                return;
            }
            Actor actor = new Actor(application, "Actor@getTelcelPhone");
            actor.execute(new Runnable() {
                @Override
                public void run() {
                    URI uri = null;
                    try {
                        String uriSuffix = "";
                        // The optional query parameter makes each request URL differ.
                        if (application.getPreferences().getBoolean("DMA_PHONE_NUMBER_DETECTION_URL_USE_UNIQUE_QUERY", false)){
                            uriSuffix = "?q=" + System.currentTimeMillis();
                        }
                        uri = new URI(application.getPreferences().getString("DMA_PHONE_NUMBER_DETECTION_URL", "http://api-mx.service.example/msisdn/header") + uriSuffix);
                    } catch (URISyntaxException e) {
                        e("Failed to parse URI of telcel", e);
                    }
                    NetRequestData requestData = new NetRequestData(RequestMethod.GET, uri);
                    requestData.setParser(new JsonResponseParser());
                    JSONObject telcelNumberResponse = (JSONObject) netConnection.runSyncTask(requestData).getBody();
                    try {

                        if (telcelNumberResponse!=null) {
                            // getString throws JSONException when "msisdn" is absent, so a missing
                            // key is reported as a parse error.
                            String msisdn = telcelNumberResponse.getString("msisdn");
                            if (!TextUtils.isEmpty(msisdn)) {
                                i("found telcel number:" + msisdn);
                                // A value that fails validation is stored as null. The number then
                                // stays unknown, so later cycles retry.
                                String validatedMsisdn = validateMSISDN(application, msisdn);
                                setOwnPhoneNumber(validatedMsisdn);
                            }else{
                                GAManager.sendErrorStatic(application, "empty_msisdn_error", uri.toString());
                                scheduleNextUpdate("", System.currentTimeMillis());
                            }
                        }else{
                            GAManager.sendErrorStatic(application, "response_null", uri.toString());
                            scheduleNextUpdate("", System.currentTimeMillis());
                        }
                    } catch (JSONException e) {
                        GAManager.sendErrorStatic(application, "json_parse_error", uri.toString());
                        scheduleNextUpdate("", System.currentTimeMillis());

                        e("Failed to parse response from telcel", e);
                    }
                }
            });

		}

	}

    /**
     * Only the NOT_DETECTED_SIM_CARD entry is read, so one number is kept per device. Returns null
     * when that entry is absent.
     */
    private String getPhoneNumberFromMap() {
        String phoneNumber = null;
        SharedPreferences sharedPreferences = application.getSharedPreferences("PhoneManager", Context.MODE_PRIVATE);
        PreferencesHolder preferencesManager = new PreferencesHolder(sharedPreferences);
        Map<String, String> map = preferencesManager.loadMap(SIM_CARD_PHONE_NUMBER_MAP_KEY);
        if (map.containsKey(NOT_DETECTED_SIM_CARD)){
            phoneNumber = map.get(NOT_DETECTED_SIM_CARD);
        }
        return phoneNumber;
    }


    /**
     * Loads the whole map, replaces one entry and saves it back, so other entries are kept.
     */
    private void putPhoneNumberToMap(String phoneNumber) {
        SharedPreferences sharedPreferences = application.getSharedPreferences("PhoneManager", Context.MODE_PRIVATE);
        PreferencesHolder preferencesManager = new PreferencesHolder(sharedPreferences);
        Map<String, String> existingMap = preferencesManager.loadMap(SIM_CARD_PHONE_NUMBER_MAP_KEY);
        existingMap.put(NOT_DETECTED_SIM_CARD, phoneNumber);
        preferencesManager.saveMap(SIM_CARD_PHONE_NUMBER_MAP_KEY, existingMap);
    }
}
