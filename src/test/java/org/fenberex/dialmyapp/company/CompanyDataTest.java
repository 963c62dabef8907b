package org.fenberex.dialmyapp.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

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

@RunWith(RobolectricTestRunner.class)
public class CompanyDataTest {
    private static final String COMPANY = "+56226000000";
    private static final String PAGES = "https://" + StubServer.API + "/assets/lucy/";
    private StubServer server;
    private BaseApplication dma;
    private CompanyProfileManager profiles;

    static class Got<T> extends ITypedCallback<T> {
        volatile boolean done;
        volatile T value;

        @Override
        public void onSucceed(T result) {
            value = result;
            done = true;
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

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

    @Test
    public void numberLookupAnsweredByBloomFilterOrServer() throws Exception {
        assertNull(lookUp("+56912345678"));
        assertTrue(server.received("/phone.check").isEmpty());

        assertEquals(PAGES + "one.html", lookUp(COMPANY).getOutgoingUrl());
        assertEquals(1, server.received("/phone.check").size());
        assertEquals(COMPANY, profiles.getPhone(COMPANY).getPhone());
        assertEquals(1, server.received("/phone.check").size());
    }

    @Test
    public void pushCommandUpdatesOutdatedProfile() throws Exception {
        lookUp(COMPANY);
        server.addProfile(acme(2, "two.html"));

        dma.get(GCMManager.class).handleMessage(new JSONObject(
                "{\"service\":\"CompanyProfileManager\",\"cmd\":\"update\",\"profiles\":[{\"Acme\":2}]}"));
        waitFor(() -> profiles.getProfile("Acme").getVersion() == 2);
        assertEquals("Acme 2", profiles.getProfile("Acme").getSearchTitle());
        assertEquals(PAGES + "two.html", profiles.getProfile("Acme").getOutgoingUrl());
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
        assertTrue(server.received("/phone.address2").get(1).body.contains("{\"name\":\"Acme\",\"sync\":0}"));
    }
}
