package org.fenberex.dialmyapp.rest;

import org.fenberex.dialmyapp.netconnection.responseparsers.DummyResponseParser;
import org.fenberex.dialmyapp.netconnection.responseparsers.ResponseParser;

import java.io.File;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request for NetConnection. The target is a path on the API host ("/phone.check?x=y") or an
 * absolute url. Bodies are sent gzipped unless setGzipEncoding(false).
 */
public class NetRequestData {
    private final RequestMethod method;
    private final String strUri;
    /**
     * Insertion order is kept; adding the same name again replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private String body;
    private File file;
    /**
     * By default a successful body is "" rather than the content; set a parser to read it.
     */
    private ResponseParser parser = new DummyResponseParser();
    private NetConnectionCallback callback;
    /**
     * A flag, not a count; see setMaxRetries.
     */
    private boolean maxRetries;
    private boolean reportErrorIfServiceUnavailable;
    private boolean gzipEncoding = true;

    public NetRequestData(RequestMethod method, String strUri) {
        this.method = method;
        this.strUri = strUri;
    }

    public NetRequestData(RequestMethod method, URI uri) {
        // A null uri becomes the text "null".
        this(method, String.valueOf(uri));
    }

    public RequestMethod getMethod() {
        return method;
    }

    public String getStrUri() {
        return strUri;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public ResponseParser getParser() {
        return parser;
    }

    public void setParser(ResponseParser parser) {
        this.parser = parser;
    }

    public NetConnectionCallback getCallback() {
        return callback;
    }

    public void setCallback(NetConnectionCallback callback) {
        this.callback = callback;
    }

    public Map<String, String> getHeaders() {
        // The live map; changes made through it go into the request.
        return headers;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    public boolean isMaxRetries() {
        return maxRetries;
    }

    /**
     * True: a request that gets no answer or a 5xx is tried again, up to three times in all.
     */
    public void setMaxRetries(boolean maxRetries) {
        this.maxRetries = maxRetries;
    }

    public boolean isReportErrorIfServiceUnavailable() {
        return reportErrorIfServiceUnavailable;
    }

    public void setReportErrorIfServiceUnavailable(boolean reportErrorIfServiceUnavailable) {
        this.reportErrorIfServiceUnavailable = reportErrorIfServiceUnavailable;
    }

    public boolean isGzipEncoding() {
        return gzipEncoding;
    }

    public void setGzipEncoding(boolean gzipEncoding) {
        this.gzipEncoding = gzipEncoding;
    }
}
