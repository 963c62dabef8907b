package com.norredex.https;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkhttpCallbackTest {
    @Test
    public void responseBecomesStringBodyCodeAndHeaders() throws Exception {
        // An array, because the anonymous callback can write only through an effectively final
        // variable.
        String[] got = new String[3];
        OkhttpCallback callback = new OkhttpCallback() {
            @Override
            public void onStringResponse(String body, int statusCode, Headers headerMap) {
                got[0] = body;
                got[1] = String.valueOf(statusCode);
                got[2] = headerMap.get("X-Trace");
            }
        };
        Response response = new Response.Builder()
                .request(new Request.Builder().url("https://api.stub.dialmyapp.com/x").build())
                .protocol(Protocol.HTTP_1_1).code(201).message("Created").header("X-Trace", "t1")
                .body(ResponseBody.create("{\"ok\":true}", MediaType.get("application/json")))
                .build();
        // The call is null, so the body, code and headers must come from the response alone.
        callback.onResponse(null, response);
        assertEquals("{\"ok\":true}", got[0]);
        assertEquals("201", got[1]);
        assertEquals("t1", got[2]);
    }
}
