/*
 * Wraps EncodingUtil for tokens. getToken encrypts the current day, formatted in a fixed time zone
 * and joined by % to the phone text. getToken and decode both return an empty string when the
 * input is empty or encoding or decoding fails, instead of throwing.
 */
package org.fenberex.dialmyapp.encryption;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.fenberex.dialmyapp.app.BaseApplication;

public class EncryptionUtil {
	
	public static String getToken(String phoneCoded, String key) {
		if (!TextUtils.isEmpty(phoneCoded)) {
			// The named zone is used rather than the device's, so every device builds the same day
			// string at a given moment.
			final String date = getDate("America/Mexico_City");
			BaseApplication.i("dt=" + date);
			try {
				return EncodingUtil.encode(key, date + "%" + phoneCoded);
			} catch (Exception e) {}			
		}
		return "";
	}
	
	public static String decode(String encodedText, String appName) {
		String decoded = "";
		try {
			decoded = EncodingUtil.decode(appName, encodedText);
		} catch (Exception e) {}
		return decoded;
	}
	
	public static String getDate(String timezoneId) {
		final Calendar cal = Calendar.getInstance();
		final TimeZone tz = TimeZone.getTimeZone(timezoneId);
		cal.setTimeZone(tz);
		final Date date = cal.getTime();		
		final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		sdf.setTimeZone(TimeZone.getTimeZone(timezoneId));
		return sdf.format(date);
	}
	
}
