/*
 * Encrypts string values with AES and keeps them in one private shared-preferences file,
 * decrypting them again on read. init derives the AES key from a passphrase and must run before
 * any write or read. Until it succeeds the key is null, every encryption fails and writeSimple
 * stores nothing. Each stored value is the Base64 text of a fresh 16-byte IV followed by the CBC
 * cipher text, so decrypt can split it again without any other state. Any read failure falls back
 * to the caller's default value.
 */
package com.ralnoro.mkt.mobile.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureStorage {
    public static final String TAG = SecureStorage.class.getSimpleName();
    /**
     * The instance is created lazily by getInstance and shared by all callers, so the key set by
     * init applies to every later read and write.
     */
    private static SecureStorage instance   = null;

    private SecretKey encryptKey;
    private String    encryptSalt           = "ENCRYPT_SALT_PLACEHOLDER";

    private SecureStorage() {}

    public static SecureStorage getInstance() {
        if (instance == null) {
            instance = new SecureStorage();
        }
        return instance;
    }

    public void init(String key) {
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // The key is derived with PBKDF2 using 65536 iterations and a 256-bit output, and the
            // derived bytes are rewrapped as an AES key, which gives AES-256.
            KeySpec keySpec = new PBEKeySpec(key.toCharArray(), encryptSalt.getBytes(), 65536, 256);
            SecretKey tmp = keyFactory.generateSecret(keySpec);
            encryptKey = new SecretKeySpec(tmp.getEncoded(), "AES");
        } catch (Exception e) {
            // A failure is only logged and leaves the previous key in place, which is null if init
            // never succeeded.
            SLog.e(TAG, "Error initializing encryption: " + e.getMessage(), e);
        }
    }

    public void writeSimple(Context context, String key, String value) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
        // A null value and a failed encryption both give null, and in that case the stored entry
        // for the key is left unchanged rather than removed.
        String encryptedData = encrypt(value);

        if (encryptedData == null) {
            SLog.e(TAG, "Unable to encrypt content.");
            return;
        }

        // apply updates the in-memory preferences at once and writes to disk in the background.
        sharedPrefs.edit()
                .putString(key, encryptedData)
                .apply();
    }

    public void removeSimple(Context context, String key) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
        // Nothing is edited when the key is absent.
        if (sharedPrefs.contains(key)) {
            sharedPrefs.edit()
                    .remove(key)
                    .apply();
        }
    }

    private String encrypt(String value) {
        if (value == null)
            return null;

        try {
            // A new random IV for each value means the same plaintext encrypts to different text
            // each time.
            byte[] iv = this.generateIv();
            byte[] encoded = getCipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
            // stored form is the IV followed by the cipher text
            byte[] message = new byte[iv.length + encoded.length];
            // For a 5-byte value, PKCS5 padding gives 16 bytes of cipher text. The message is then
            // 32 bytes, and its Base64 text is 44 characters plus the line break that
            // Base64.DEFAULT adds.
            System.arraycopy(iv, 0, message, 0, iv.length);
            System.arraycopy(encoded, 0, message, iv.length, encoded.length);
            return Base64.encodeToString(message, Base64.DEFAULT);
        } catch (Exception e) {
            SLog.e(TAG, "Error writing to encryption: " + e.getMessage(), e);
        }

        return null;
    }

    private Cipher getCipher(int mode, byte[] iv) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        // Each call gets a new Cipher, so encryption and decryption never share cipher state.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, encryptKey, new IvParameterSpec(iv));
        return cipher;
    }

    private byte[] generateIv() {
        byte[] iv = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        return iv;
    }

    private String decrypt(String cypherEncoded, String defValue) {
        if (cypherEncoded != null) {
            try {
                // The first 16 bytes are the IV written by encrypt and the rest is the cipher
                // text. A message shorter than 16 bytes, a wrong key or bad padding throws, and
                // the method then returns defValue.
                byte[] iv = new byte[16];
                byte[] message = Base64.decode(cypherEncoded, Base64.DEFAULT);

                System.arraycopy(message, 0, iv, 0, iv.length);
                byte[] result = getCipher(Cipher.DECRYPT_MODE, iv).doFinal(message, iv.length, message.length - iv.length);

                return new String(result, StandardCharsets.UTF_8);
            } catch (Exception e) {
                SLog.e(TAG, "Error reading from encryption: " + e.getMessage(), e);
            }
        } else
            return defValue;

        return defValue;
    }

    public String readSimple(Context context, String key, String defValue) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
        String cypherEncoded = sharedPrefs.getString(key, null);

        // A missing key returns the default without attempting decryption.
        if (cypherEncoded == null)
            return defValue;

        return decrypt(cypherEncoded, defValue);
    }
}
