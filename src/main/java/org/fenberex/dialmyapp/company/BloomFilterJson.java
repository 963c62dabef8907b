/*
 * Adapts the org.fenberex.callmyapp.hash BloomFilter of strings to BloomFilterProxy by forwarding
 * each membership query to the wrapped filter.
 */
package org.fenberex.dialmyapp.company;

import org.fenberex.callmyapp.hash.BloomFilter;

public class BloomFilterJson implements BloomFilterProxy {
    public BloomFilterJson(BloomFilter<String> bloomFilter) {
        this.bloomFilter = bloomFilter;
    }

    @Override
    public boolean mightContain(String object) {
        return bloomFilter.mightContain(object);
    }

    BloomFilter<String> bloomFilter;
}
