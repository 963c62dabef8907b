package org.fenberex.dialmyapp.netconnection.responseparsers;

/**
 * The body is the very array passed in, so changes to either show in both.
 */
public class ByteResponseParser extends ResponseParser {
    @Override
    public Object parse(byte[] data) {
        return data;
    }
}
