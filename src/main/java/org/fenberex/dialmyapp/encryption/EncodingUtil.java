package org.fenberex.dialmyapp.encryption;

public class EncodingUtil {
	public static String encode(String key, String toEncrypt) {
		return null;
	}
	public static String encode2(String key, String toEncrypt) throws Exception {
		return "";
	}
	public static String decode(String key, String toDecrypt) {
		return null;
	}
}
