package org.fenberex.dialmyapp.netconnection.responseparsers;

/**
 * Turns the bytes of a successful response into the body NetResponseData carries; null when
 * they cannot be parsed.
 */
public abstract class ResponseParser {
    /**
     * Implementations may throw instead of returning null, as JsonResponseParser does.
     */
    public abstract Object parse(byte[] data) throws Exception;
}
