package org.fenberex.dialmyapp.netconnection.responseparsers;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class JsonResponseParser extends ResponseParser {
    @Override
    public Object parse(byte[] data) throws JSONException {
        // Always decoded as UTF-8, whatever charset the response headers name.
        return parseResponseText(new String(data, StandardCharsets.UTF_8));
    }

    public JSONObject parseResponseText(String text) throws JSONException {
        // Throws JSONException unless the text is a single JSON object.
        return new JSONObject(text);
    }
}
