/*
 * JSON form of the Bloom filter (GET /phone.bloom?bloom&format=json):
 *   {"version": N, "size": m, "hashes": k, "bits": "<base64>"}
 * size: number of bits m (1..2^31-1); hashes: number of hash functions k;
 * bits: standard Base64 of the bit array, bit n = (byte[n / 8] >> (n % 8)) & 1 (java.util.BitSet.toByteArray order).
 * Hash of an element: d = MD5(UTF-8 bytes of the string); h1 = signed big-endian int of d[0..3],
 * h2 = signed big-endian int of d[4..7]; the element sets bits floorMod(h1 + i * h2, m) for i = 0..k-1 (long arithmetic).
 */
package org.fenberex.callmyapp.hash;

import android.util.Base64;

import java.util.BitSet;

import org.json.JSONException;
import org.json.JSONObject;

public class BloomFilterConverter {

    /**
     * Throws JSONException when a key is missing, a value is out of range, or the bits are not
     * valid Base64.
     */
    public static BloomFilter<String> fromJson(JSONObject json) throws JSONException {
        long size = json.getLong("size");
        int hashes = json.getInt("hashes");
        // The cap is needed because BloomFilter casts its index to int. With zero hashes, every
        // lookup would return true.
        if (size < 1 || size > Integer.MAX_VALUE || hashes < 1)
            throw new JSONException("bad bloom filter size/hashes");
        BitSet bits;
        try {
            // BitSet.valueOf accepts a short array, and any bit it does not cover reads as clear.
            bits = BitSet.valueOf(Base64.decode(json.getString("bits"), Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            throw new JSONException("bad bloom filter bits");
        }
        return new BloomFilter<String>(bits, size, hashes);
    }
}
