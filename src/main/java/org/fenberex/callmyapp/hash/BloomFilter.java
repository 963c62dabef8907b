package org.fenberex.callmyapp.hash;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.BitSet;

/**
 * Bloom filter of the server's JSON form; see BloomFilterConverter for the format and the hash.
 */
public class BloomFilter<T> {
    private final BitSet bits;
    private final long size;
    private final int hashes;

    BloomFilter(BitSet bits, long size, int hashes) {
        this.bits = bits;
        this.size = size;
        this.hashes = hashes;
    }

    public boolean mightContain(T object) {
        ByteBuffer md5;
        try {
            // A null object is hashed as the string "null", because String.valueOf turns null into
            // that text.
            md5 = ByteBuffer.wrap(MessageDigest.getInstance("MD5").digest(String.valueOf(object).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // getInt reads signed big-endian ints from digest bytes 0..3 and 4..7. Keeping them as
        // long makes h1 + i * h2 long arithmetic, so the sum cannot overflow int.
        long h1 = md5.getInt(0), h2 = md5.getInt(4);
        for (int i = 0; i < hashes; i++) {
            // floorMod keeps the index in 0..size-1 even when the sum is negative. The converter
            // caps size at Integer.MAX_VALUE, so the cast is exact. Bits past the BitSet's length
            // read as clear.
            if (!bits.get((int) Math.floorMod(h1 + i * h2, size)))
                return false;
        }
        return true;
    }
}
