package org.fenberex.dialmyapp.encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/GCM with a key derived from a text (SHA-256, first 16 bytes) and a random IV put before
 * the cipher text; the result is URL-safe Base64. A wrong key fails GCM's check.
 */
public class EncodingUtil {
	private static final int IV_LENGTH = 12;

	/**
	 * Throws IllegalStateException when encoding fails.
	 */
	public static String encode(String key, String toEncrypt) {
		try {
			return encodeChecked(key, toEncrypt);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	public static String encodeChecked(String key, String toEncrypt) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(toEncrypt.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP);
	}
	/**
	 * Throws IllegalArgumentException when the text is not an encoding made with this key.
	 */
	public static String decode(String key, String toDecrypt) {
		try {
			byte[] in = Base64.decode(toDecrypt, Base64.URL_SAFE);
			byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_LENGTH)).doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
