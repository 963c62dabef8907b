package org.fenberex.dialmyapp.rest;

import java.util.Map;

/**
 * A response: status code, headers keyed in lower case, the parsed body and the url asked for.
 */
public class NetResponseData {
    private final int code;
    private final Map<String, String> headers;
    /**
     * Null unless the status was 2xx and the parser accepted the bytes; its type depends on the
     * request's parser.
     */
    private final Object body;
    private final String url;

    public NetResponseData(int code, Map<String, String> headers, Object body, String url) {
        this.code = code;
        // Kept as passed, without a copy.
        this.headers = headers;
        this.body = body;
        this.url = url;
    }

    public int getCode() {
        return code;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Object getBody() {
        return body;
    }

    public String getUrl() {
        return url;
    }
}
