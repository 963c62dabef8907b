package org.fenberex.dialmyapp.netconnection;

import android.content.Context;

import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.netconnection.responseparsers.DummyResponseParser;
import org.fenberex.dialmyapp.netconnection.responseparsers.ResponseParser;
import org.fenberex.dialmyapp.rest.NetConnectionCallback;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.rest.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SDK's HTTP(S) client, one per process. A target starting with "/" goes to
 * https://<API host>; anything else is an absolute url. Responses are read whole; the body is
 * parsed only for 2xx answers.
 */
public class NetConnection {
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Created lazily under the class lock and never replaced.
     */
    private static NetConnection instance;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * Daemon threads do not keep the JVM alive. The cached pool grows with the number of
     * concurrent requests.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "NetConnection");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile because getInstance writes it and network threads read it in buildRequest.
     */
    private volatile Context context;

    /**
     * The context (may be null) is kept, when given, to read the API host.
     */
    public static synchronized NetConnection getInstance(Context context) {
        if (instance == null)
            instance = new NetConnection();
        if (context != null)
            instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return instance;
    }

    /**
     * Blocking; never null. The body is null unless a 2xx answer was parsed.
     */
    public NetResponseData runSyncTask(NetRequestData data) {
        NetResponseData response = getSyncResponse(data);
        // No response becomes status 0, with no headers, no body, and the original target as the
        // url.
        return response != null ? response : new NetResponseData(0, new HashMap<String, String>(), null, data.getStrUri());
    }

    /**
     * Blocking; null when no response came.
     */
    public NetResponseData getSyncResponse(NetRequestData data) {
        try {
            return execute(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs the request on a network thread and reports to the request's callback, if any, there.
     */
    public void runJSONTask(final NetRequestData data) {
        executor.execute(() -> {
            NetConnectionCallback callback = data.getCallback();
            NetResponseData response;
            try {
                response = execute(data);
            } catch (Exception e) {
                // Callbacks run on the network thread, not the main thread.
                if (callback != null)
                    callback.onFailure(e);
                return;
            }
            if (callback != null)
                callback.onSuccess(response);
        });
    }

    public void runAsyncTask(NetRequestData data) {
        runJSONTask(data);
    }

    /**
     * Uploads the request's file (multipart/form-data, part "file") in the background.
     */
    public void sendFileToServer(NetRequestData data) {
        // Same path as any request; buildBody switches to multipart when a file is set.
        runJSONTask(data);
    }

    private NetResponseData execute(NetRequestData data) throws IOException {
        Request request = buildRequest(data);
        String url = request.url().toString();
        // With isMaxRetries there are up to 3 tries. Only 5xx answers and IO errors are retried,
        // and the retry happens immediately.
        int attempts = data.isMaxRetries() ? MAX_ATTEMPTS : 1;
        for (int attempt = 1; ; attempt++) {
            // try-with-resources closes every response, including the discarded 5xx ones.
            try (Response response = client.newCall(request).execute()) {
                // A 5xx on the last try is returned, not thrown. E.g. 500, 500, 502 returns the
                // 502.
                if (response.code() < 500 || attempt >= attempts) {
                    if (response.code() == 503)
                        report(data, url, "service unavailable");
                    return toResponseData(data, response, url);
                }
            } catch (IOException e) {
                if (attempt >= attempts) {
                    report(data, url, e.toString());
                    // Only the last IO error propagates; earlier ones are dropped.
                    throw e;
                }
            }
        }
    }

    private void report(NetRequestData data, String url, String error) {
        if (data.isReportErrorIfServiceUnavailable())
            BaseApplication.e("NetConnection: " + url + " failed: " + error);
        else
            BaseApplication.i("NetConnection: " + url + " failed: " + error);
    }

    private Request buildRequest(NetRequestData data) throws IOException {
        String target = data.getStrUri();
        // Relative targets read the host through the context that getInstance stored.
        if (target.startsWith("/"))
            target = "https://" + RestClientConfiguration.getAPIServerHost(context) + target;
        HttpUrl.Builder url = HttpUrl.get(target).newBuilder();
        // Parameters are appended and encoded after any query already in the target.
        for (Map.Entry<String, String> parameter : data.getParameters().entrySet())
            url.addQueryParameter(parameter.getKey(), parameter.getValue());

        Request.Builder builder = new Request.Builder().url(url.build());
        for (Map.Entry<String, String> header : data.getHeaders().entrySet())
            builder.header(header.getKey(), header.getValue());
        // Only POST gets a body; any other method goes out as GET.
        if (data.getMethod() == RequestMethod.POST)
            builder.post(buildBody(data, builder));
        return builder.build();
    }

    private RequestBody buildBody(NetRequestData data, Request.Builder builder) throws IOException {
        // A file takes precedence over the body. It is sent as the "file" part, typed text/plain,
        // under its own file name.
        if (data.getFile() != null) {
            return new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", data.getFile().getName(),
                            RequestBody.create(data.getFile(), MediaType.get("text/plain")))
                    .build();
        }
        String body = data.getBody() != null ? data.getBody() : "";
        // The type is guessed from the first character, e.g. {"a":1} is JSON and <x/> is XML. A
        // null body posts as empty text/plain.
        String type = body.startsWith("{") || body.startsWith("[") ? "application/json"
                : body.startsWith("<") ? "application/xml" : "text/plain";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // An empty body is never gzipped, so it gets no Content-Encoding header.
        if (data.isGzipEncoding() && bytes.length > 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(bytes);
            }
            // Read only after the gzip stream has closed, because closing writes the trailer.
            bytes = out.toByteArray();
            builder.header("Content-Encoding", "gzip");
        }
        return RequestBody.create(bytes, MediaType.get(type + "; charset=utf-8"));
    }

    private NetResponseData toResponseData(NetRequestData data, Response response, String url) throws IOException {
        Map<String, String> headers = new HashMap<>();
        // Names are lower-cased. response.header gives the last value of a repeated header.
        for (String name : response.headers().names())
            headers.put(name.toLowerCase(Locale.ROOT), response.header(name));
        // The whole body is read into memory for every status.
        byte[] bytes = response.body() != null ? response.body().bytes() : new byte[0];
        Object body = null;
        // Only 2xx answers are parsed. A parse failure is logged and leaves a null body, with the
        // status kept.
        if (response.isSuccessful()) {
            ResponseParser parser = data.getParser() != null ? data.getParser() : new DummyResponseParser();
            try {
                body = parser.parse(bytes);
            } catch (Exception e) {
                BaseApplication.i("NetConnection: cannot parse " + url + ": " + e);
            }
        }
        return new NetResponseData(response.code(), headers, body, url);
    }
}
