package org.fenberex.dialmyapp.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.function.BooleanSupplier;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.messages.GCMManager;
import org.fenberex.dialmyapp.stub.StubServer;
import org.fenberex.dialmyapp.stub.StubSdk;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs CompanyProfileManager against a StubServer that serves a single profile, Acme, which holds
 * the number COMPANY.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyDataTest {
    private static final String COMPANY = "+56226000000";
    private static final String PAGES = "https://" + StubServer.API + "/assets/lucy/";
    private StubServer server;
    private BaseApplication dma;
    private CompanyProfileManager profiles;

    /**
     * A callback the test thread polls. done is set on error as well, so waitFor also returns when
     * the call fails, and value then stays null. A null value therefore means either an error or
     * no result.
     */
    static class Got<T> extends ITypedCallback<T> {
        volatile boolean done;
        /**
         * Both fields are volatile because the thread that answers the callback writes them while
         * the test thread reads them.
         */
        volatile T value;

        @Override
        public void onSucceed(T result) {
            // value is written before done. A reader that sees done set therefore also sees the
            // value.
            value = result;
            done = true;
        }

        @Override
        public void onError(int code, String message) {
            done = true;
        }
    }

    /**
     * Checks the condition every 50 ms for up to 20 s and fails with "timed out" after that.
     * Idling the main looper on each turn lets the work posted to the main thread run. A condition
     * that already holds returns without any idling.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The version shows up in the search title. For example, acme(2, "two.html") gives the title
     * "Acme 2" and the outgoing URL PAGES + "two.html".
     */
    private static String acme(long version, String page) {
        return "{\"profile\":\"Acme\",\"version\":" + version + ",\"search-title\":\"Acme " + version + "\",\"outgoing\":\"" + PAGES + page
                + "\",\"phones\":[{\"phone\":\"" + COMPANY + "\"}]}";
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        server = new StubServer(0, null);
        server.addProfile(acme(1, "one.html"));
        StubSdk.pointAt(app, server.getPort());
        dma = InjectingRef.getApplicationInstance(app);
        profiles = dma.get(CompanyProfileManager.class);
        // Lookups are answered by the bloom filter first, so every test waits until the filter is
        // loaded.
        waitFor(() -> !profiles.bloomerManager.isBloomNull());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private CompanyPhone lookUp(String number) throws InterruptedException {
        Got<CompanyPhone> got = new Got<>();
        profiles.getPhone(number, got);
        waitFor(() -> got.done);
        return got.value;
    }

    private CompanyProfile profile(String name) throws InterruptedException {
        Got<CompanyProfile> got = new Got<>();
        profiles.getProfile(name, got);
        waitFor(() -> got.done);
        return got.value;
    }

    /**
     * The saved file begins with three characters, and only the text after them is Base64-decoded.
     */
    private String addressBook() {
        String saved = StreamUtils.getStreamContents(CompanyProfileManager.getAddressBookFile(dma));
        return new String(Base64.decode(saved.substring(3), Base64.DEFAULT));
    }

    @Test
    public void numberLookupAnsweredByBloomFilterOrServer() throws Exception {
        // A number the filter rules out is answered null without sending any phone.check request.
        assertNull(lookUp("+56912345678"));
        assertTrue(server.received("/phone.check").isEmpty());

        assertEquals(PAGES + "one.html", lookUp(COMPANY).getOutgoingUrl());
        assertEquals(1, server.received("/phone.check").size());
        // The synchronous lookup answers from the data already held, so the request count stays at
        // 1.
        assertEquals(COMPANY, profiles.getPhone(COMPANY).getPhone());
        assertEquals(1, server.received("/phone.check").size());

        // the number's company is no longer held: the lookup asks the server again and answers
        profiles.clearCompanies();
        assertEquals(COMPANY, lookUp(COMPANY).getPhone());
        assertEquals(2, server.received("/phone.check").size());
    }

    @Test
    public void disabledProfileDroppedAndItsNumberAnswered() throws Exception {
        lookUp(COMPANY);
        server.addProfile(new JSONObject(acme(2, "two.html")).put("disabled", true).toString());
        server.addProfile("{\"profile\":\"Nova\",\"version\":2}", true);
        profiles.forceUpdateAllProfiles(new Got<>(), false);
        // the profile committed after the disabled one is saved too
        waitFor(() -> addressBook().contains("Nova"));
        assertNull(profiles.getProfile("Acme"));
        // the server's answer for the disabled company's number maps it to none
        assertNull(lookUp(COMPANY));
    }

    @Test
    public void cdnUpdatesAnswerTheirCallers() throws Exception {
        dma.getPreferences().putBoolean("DMA_USE_PROFILES_FROM_CDN", true);
        // nothing to download, the download dropped or refused: the caller hears there is no such profile
        assertNull(profile("Nobody"));
        server.fail("/phone.profile?name=Acme", 0);
        assertNull(profile("Acme"));
        server.fail("/phone.profile?name=Acme", 500);
        assertNull(profile("Acme"));

        server.addProfile("{\"profile\":\"Nova\"}", true);
        Got<String> updated = new Got<>();
        profiles.forceUpdateAllProfiles(updated, false);
        waitFor(() -> updated.done);
        // The update answers with the names of the updated profiles, each followed by a newline.
        // Here one profile gives "Nova\n".
        assertEquals("Nova\n", updated.value);
    }

    @Test
    public void pushCommandUpdatesOutdatedProfile() throws Exception {
        lookUp(COMPANY);
        server.addProfile(acme(2, "two.html"));

        dma.get(GCMManager.class).handleMessage(new JSONObject(
                "{\"service\":\"CompanyProfileManager\",\"cmd\":\"update\",\"profiles\":[{\"Acme\":2}]}"));
        // The push is handled off the test thread, so the test waits for version 2 to be held.
        waitFor(() -> profiles.getProfile("Acme").getVersion() == 2);
        assertEquals("Acme 2", profiles.getProfile("Acme").getSearchTitle());
        assertEquals(PAGES + "two.html", profiles.getProfile("Acme").getOutgoingUrl());
        // Checks the profile file on disk as well as the copy held in memory.
        String saved = BaseApplication.decode(StreamUtils.getStreamContents(profiles.getCompanyFileV1("Acme")));
        assertEquals(PAGES + "two.html", new JSONObject(saved).getString("outgoing"));
    }

    @Test
    public void profilesFetchedOnRequestAndUnknownOneAnswered() throws Exception {
        Got<CompanyProfile> unknown = new Got<>();
        profiles.getProfile("Nobody", unknown);
        waitFor(() -> unknown.done);
        assertNull(unknown.value);

        profiles.updateProfiles(new JSONArray("[\"Acme\"]"), true);
        waitFor(() -> profiles.getProfile("Acme") != null);
        assertEquals(PAGES + "one.html", profiles.getProfile("Acme").getOutgoingUrl());
        // get(1) reads the second address2 request, which is the one that carries the profile
        // asked for, with sync 0.
        assertTrue(server.received("/phone.address2").get(1).body.contains("{\"name\":\"Acme\",\"sync\":0}"));

        // a profile by a URL that names it otherwise ("name"), and one the server lacks
        Got<CompanyProfile> byUrl = new Got<>(), missing = new Got<>();
        profiles.getProfileFromJsonURL("/phone.profile?name=Acme", byUrl);
        profiles.getProfileFromJsonURL("/phone.profile?name=Nobody", missing);
        waitFor(() -> byUrl.done && missing.done);
        assertEquals("Acme", byUrl.value.getName());
        assertNull(missing.value);

        // the sync request fails: its caller hears so
        server.fail("/phone.address2", 0);
        Got<String> failed = new Got<>();
        profiles.forceUpdateAllProfiles(failed, false);
        waitFor(() -> failed.done);
        // A failed sync comes back through onError, which leaves value null.
        assertNull(failed.value);
    }
}
