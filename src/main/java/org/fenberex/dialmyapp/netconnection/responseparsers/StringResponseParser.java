package org.fenberex.dialmyapp.netconnection.responseparsers;

import java.nio.charset.StandardCharsets;

public class StringResponseParser extends ResponseParser {
    @Override
    public Object parse(byte[] data) {
        // Invalid UTF-8 sequences become replacement characters; this never throws.
        return new String(data, StandardCharsets.UTF_8);
    }
}
