/*
 * Adapts a Guava BloomFilter of strings to BloomFilterProxy by forwarding each membership query to
 * the wrapped filter.
 */
package org.fenberex.dialmyapp.company;

import com.google.common.hash.BloomFilter;

public class BloomFilterBinary implements BloomFilterProxy {
    public BloomFilterBinary(BloomFilter<String> bloomFilter) {
        this.bloomFilter = bloomFilter;
    }

    @Override
    public boolean mightContain(String object) {
        return bloomFilter.mightContain(object);
    }

    BloomFilter<String> bloomFilter;
}
