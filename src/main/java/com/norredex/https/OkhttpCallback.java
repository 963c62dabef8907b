/*
 * OkHttp callback that reads the whole response body into a string and hands it, with the status
 * code and headers, to onStringResponse. Failures do nothing by default.
 */
package com.norredex.https;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkhttpCallback implements Callback {
    final String TAG =  "OkhttpCallback";

    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        final ResponseBody responseBody = response.body();
        final String body = responseBody.string();

        // The body is closed after string() has read it fully, releasing the underlying response.
        responseBody.close();

        this.onStringResponse(body, response.code(), response.headers());
    }

    @Override
    public void onFailure(Call call, IOException e) {

    }

    /**
     * Called for every status code, since onResponse does not check it, so an error status still
     * arrives here.
     */
    public void onStringResponse(String body, int statusCode, Headers headerMap) {

    }
}
