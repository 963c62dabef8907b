package org.fenberex.dialmyapp.netconnection.responseparsers;

import java.io.ByteArrayInputStream;

/**
 * The body as a fully read ByteArrayInputStream (so mark/reset work).
 */
public class StreamResponseParser extends ResponseParser {
    @Override
    public Object parse(byte[] data) {
        // close() does nothing on a ByteArrayInputStream, so callers need not close it.
        return new ByteArrayInputStream(data);
    }
}
