package org.fenberex.dialmyapp.netconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.fenberex.dialmyapp.netconnection.responseparsers.JsonResponseParser;
import org.fenberex.dialmyapp.rest.NetConnectionCallback;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class NetConnectionTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base reads the chosen port back. Binding to
        // loopback keeps the server local to the machine.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers 304 to the ETag it gave, else echoes the query and the (un-gzipped) body as JSON.
        server.createContext("/echo", exchange -> {
            // This is checked before the body is read. Length -1 sends a 304 with no body.
            if ("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            InputStream in = exchange.getRequestBody();
            // The body is un-gzipped only when the request says it is gzip. The "encoding" field
            // lets a test assert that the client compressed it.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
                in = new GZIPInputStream(in);
            JSONObject json = new JSONObject();
            try {
                json.put("query", exchange.getRequestURI().getRawQuery());
                json.put("body", IOUtils.toString(in, StandardCharsets.UTF_8));
                json.put("encoding", exchange.getRequestHeaders().getFirst("Content-Encoding"));
            } catch (Exception e) {
                // A handler may throw only IOException, so JSONException is rethrown unchecked.
                throw new RuntimeException(e);
            }
            send(exchange, json.toString());
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void send(HttpExchange exchange, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Every 200 response carries ETag "v1", the value this handler later answers with 304.
        exchange.getResponseHeaders().set("ETag", "\"v1\"");
        // The length is the count of UTF-8 bytes, not of characters.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void syncPostGivesParsedJsonLowerCasedHeadersAnd304() throws Exception {
        // The added parameter is appended to the existing query. '+' becomes %2B and a space
        // becomes %20, giving "bloom&phone=%2B56%209".
        NetRequestData request = new NetRequestData(RequestMethod.POST, base + "/echo?bloom");
        request.addParameter("phone", "+56 9");
        request.setBody("{\"a\":1}");
        request.setParser(new JsonResponseParser());
        NetResponseData response = NetConnection.getInstance(null).runSyncTask(request);

        JSONObject body = (JSONObject) response.getBody();
        assertEquals("bloom&phone=%2B56%209", body.getString("query"));
        assertEquals("{\"a\":1}", body.getString("body"));
        // The client gzips the POST body.
        assertEquals("gzip", body.getString("encoding"));
        // Header names come back lower-cased, so the server's "ETag" is read as "etag".
        assertEquals("\"v1\"", response.getHeaders().get("etag"));

        NetRequestData again = new NetRequestData(RequestMethod.GET, base + "/echo");
        again.addHeader("If-None-Match", response.getHeaders().get("etag"));
        again.setParser(new JsonResponseParser());
        NetResponseData notModified = NetConnection.getInstance(null).getSyncResponse(again);
        assertEquals(304, notModified.getCode());
        // A 304 response carries no body for the parser to parse.
        assertNull(notModified.getBody());
    }

    @Test
    public void asyncTaskAnswersOnAnotherThread() throws Exception {
        // The queue holds one answer. A second answer would make add throw on the callback's
        // thread.
        final BlockingQueue<Object[]> got = new ArrayBlockingQueue<>(1);
        NetRequestData request = new NetRequestData(RequestMethod.GET, base + "/echo");
        request.setParser(new JsonResponseParser());
        request.setCallback(new NetConnectionCallback() {
            @Override
            public void onSuccess(NetResponseData data) {
                got.add(new Object[]{Thread.currentThread(), data.getBody()});
            }

            @Override
            public void onFailure(Exception e) {
                got.add(new Object[]{Thread.currentThread(), e});
            }
        });
        NetConnection.getInstance(null).runJSONTask(request);

        Object[] result = got.poll(10, TimeUnit.SECONDS);
        // The callback must run on a thread other than the caller's.
        assertNotEquals(Thread.currentThread(), result[0]);
        assertTrue(result[1] instanceof JSONObject);
    }
}
