package org.fenberex.dialmyapp.netconnection.responseparsers;

/**
 * Ignores the content: a successful response gives "".
 */
public class DummyResponseParser extends ResponseParser {
    @Override
    public Object parse(byte[] data) {
        // Never null, so every 2xx response counts as parsed.
        return "";
    }
}
