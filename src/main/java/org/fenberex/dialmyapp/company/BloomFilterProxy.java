package org.fenberex.dialmyapp.company;

/**
 * A Bloom filter of company numbers, whichever form (binary or JSON) it was loaded from.
 */
public interface BloomFilterProxy {
    /**
     * False means the number is surely absent. True may be a false positive.
     */
    boolean mightContain(String object);
}
