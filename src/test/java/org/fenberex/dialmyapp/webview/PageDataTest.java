package org.fenberex.dialmyapp.webview;

import static org.fenberex.dialmyapp.company.CompanyDataTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebSettings;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.messages.GCMManager;
import org.fenberex.dialmyapp.stub.StubServer;
import org.fenberex.dialmyapp.stub.StubSdk;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.ZipCacheManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Covers what reaches the page: Acme's inbox through ProfilePlugin, wellknown files and zip
 * entries served by the web view client, tel links, and the web view's file access settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PageDataTest {
    private StubServer server;
    private BaseApplication dma;
    private WebViewActivity page;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set up before the application instance is taken, so work the app schedules goes to the
        // test WorkManager instead of failing for want of one.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        server = new StubServer(0, null);
        server.addProfile("{\"profile\":\"Acme\",\"phones\":[{\"phone\":\"+56226000000\"}]}", true);
        // Done before the application instance is taken, so what it builds talks to the stub and
        // not to a real service.
        StubSdk.pointAt(app, server.getPort());
        dma = InjectingRef.getApplicationInstance(app);
        page = Robolectric.buildActivity(WebViewActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Closed after each test so the next one starts with a new stub and no leftover profiles,
        // files or recorded requests.
        server.close();
    }

    /** What the page's web view gets for a URL, as PlatformWebViewClient serves it (null: left to the network). */
    private String fetch(String url) {
        WebView view = (WebView) page.webView.getView();
        WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url);
        try {
            return response == null ? null : IOUtils.toString(response.getData(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs a ProfilePlugin action as the page's JavaScript would, and returns its first result. */
    private String call(String action, String args) {
        // The plugin may answer on another thread, so results go into a blocking queue and waitFor
        // polls until the first one lands.
        BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        CallbackContext callback = new CallbackContext("1", page.webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // Sent on to the web view as usual; the copy in the queue is only for the test.
                super.sendPluginResult(result);
                results.add(result);
            }
        };
        try {
            page.webView.getPluginManager().getPlugin("ProfilePlugin").execute(action, new JSONArray(args), callback);
            waitFor(() -> !results.isEmpty());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Only the first result is returned; any later ones stay in the queue unread.
        return results.poll().getMessage();
    }

    /** The page's view of Acme's inbox: {"messages":[...],"unreadInProfile":n}, {} while Acme is unknown. */
    private JSONObject inbox() {
        try {
            return new JSONObject(call("getByName", "[\"Acme\"]"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void inboxMessageReadAndRemoved() throws Exception {
        dma.get(GCMManager.class).handleMessage(new JSONObject(
                "{\"from\":\"Acme\",\"type\":\"notification\",\"subject\":\"Bill\",\"text\":\"Your bill is ready\"}"));
        // The message reaches the inbox asynchronously, so this waits for it before reading any
        // fields.
        waitFor(() -> inbox().toString().contains("Bill"));
        JSONObject message = inbox().getJSONArray("messages").getJSONObject(0);
        assertEquals("Bill", message.getString("subject"));
        assertEquals(1, inbox().getInt("unreadInProfile"));
        int id = message.getInt("idInProfile");

        call("readUnreadMessage", "[\"Acme\"," + id + ",false]");
        assertEquals(0, inbox().getInt("unreadInProfile"));
        call("removeMessage", "[\"Acme\"," + id + "]");
        assertEquals(0, inbox().getJSONArray("messages").length());
    }

    @Test
    public void wellknownFilesSyncedThroughApiAndStorageAndServedToPage() throws Exception {
        String url = "https://" + StubServer.API + "/assets/lucy/extra.js";
        WellknownManager wellknown = dma.get(WellknownManager.class);
        server.addWellknown("lucy/extra.js", "var v = 1;");
        wellknown.trySendUpdate(true);
        waitFor(() -> "var v = 1;".equals(fetch(url)));

        server.addWellknown("lucy/extra.js", "var v = 2;");
        dma.getPreferences().putBoolean("dma_use_cdn_wellknown", true);
        wellknown.trySendUpdate(true);
        waitFor(() -> "var v = 2;".equals(fetch(url)));
        // Two versions reached the page, but only one request came to this path; the other came by
        // the route the preference selects.
        assertEquals(1, server.received("/assets/lucy/extra.js").size());

        // its next version fails to download: the copy in place stays (a new file after it is taken)
        server.addWellknown("lucy/extra.js", "var v = 3;");
        server.addWellknown("lucy/more.js", "more();");
        server.fail("/assets/lucy/extra.js", 404);
        wellknown.trySendUpdate(true);
        // Waiting for more.js shows the failed update pass has finished, so the check on extra.js
        // below cannot pass before that download was even tried.
        waitFor(() -> "more();".equals(fetch("https://" + StubServer.API + "/assets/lucy/more.js")));
        assertEquals("var v = 2;", fetch(url));
    }

    @Test
    public void zipEntryServedToPageFromOneDownload() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<p>zipped</p>".getBytes(StandardCharsets.UTF_8));
        }
        server.addZip("app.zip", zip.toByteArray());
        // The path is the zip's name followed by the entry inside it.
        String url = "zip://" + StubServer.CDN + ":" + server.getHttpPort() + "/app.zip/index.html";
        assertEquals("<p>zipped</p>", fetch(url));
        // A different query string still opens the same cached zip, so this makes no second
        // request.
        assertEquals("<p>zipped</p>", fetch(url + "?again"));
        assertEquals(1, server.received("/app.zip").size());

        // a zip that cannot be had is answered as an error
        BlockingQueue<String> answer = new LinkedBlockingQueue<>();
        // gone.zip was never added to the server.
        dma.get(ZipCacheManager.class).pingResource(url.replace("app.zip", "gone.zip"), new ITypedCallback<InputStream>() {
            @Override
            public void onSucceed(InputStream stream) {
                answer.add("found");
            }

            @Override
            public void onError(int code, String message) {
                answer.add("error");
            }
        });
        // If no answer arrives within 20 seconds, poll returns null and the assertion fails.
        assertEquals("error", answer.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void telLinkDialsItsNumberAndPageReadsNoFiles() {
        WebView view = (WebView) page.webView.getView();
        // The spaces are percent-encoded, and getSchemeSpecificPart below decodes them back to
        // "+56 2 2600 0000".
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:+56%202%202600%200000");
        assertEquals("+56 2 2600 0000", shadowOf(page).getNextStartedActivity().getData().getSchemeSpecificPart());
        WebSettings settings = view.getSettings();
        // None of the three file access settings may be on.
        assertFalse(settings.getAllowFileAccess() || settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
    }
}
