package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.auth.AuthToken;
import org.fenberex.dialmyapp.userdata.DeviceIdUtil;
import org.fenberex.dialmyapp.webview.R;
import org.fenberex.dialmyapp.webview.WebViewActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StorageAndShortcutsTest {
    /**
     * Only these two launcher actions count; other broadcasts are ignored.
     */
    private static final String INSTALL = "com.android.launcher.action.INSTALL_SHORTCUT", UNINSTALL = "com.android.launcher.action.UNINSTALL_SHORTCUT";
    private Application app;
    private BaseApplication dma;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        dma = InjectingRef.getApplicationInstance(app);
    }

    @After
    public void tearDown() {
        // Runs after every test; removing a provider that was never installed does nothing.
        FakeAndroidKeyStore.remove();
    }

    /** What the page's JavaScript gets back (JSON) from a PhonePlugin action. */
    private static String call(WebViewActivity page, String action) throws Exception {
        List<PluginResult> results = new ArrayList<>();
        page.getWebView().getPluginManager().getPlugin("PhonePlugin").execute(action, new JSONArray(), new CallbackContext("1", page.getWebView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
        return results.get(0).getMessage();
    }

    @Test
    public void secretsAreKeptEncrypted() throws Exception {
        // The fake key store must be in place before the first encrypted write.
        FakeAndroidKeyStore.install();
        File dir = app.getFilesDir();
        BaseApplication.writeEncryptedFile(app, dir, "secret.json", "{\"pin\":\"top secret\"}");
        // ISO-8859-1 maps every byte to one char, so the ciphertext decodes without loss and any
        // plaintext would show.
        assertFalse(new String(Files.readAllBytes(new File(dir, "secret.json").toPath()), StandardCharsets.ISO_8859_1).contains("top secret"));
        assertEquals("{\"pin\":\"top secret\"}", BaseApplication.readEncryptedFile(app, dir, "secret.json"));
        // A second write replaces the content rather than adding to it.
        BaseApplication.writeEncryptedFile(app, dir, "secret.json", "{}");
        assertEquals("{}", BaseApplication.readEncryptedFile(app, dir, "secret.json"));

        JSONObject wrapped = dma.encriptJson(new JSONObject().put("phone", "+56961234567"));
        assertEquals(DeviceIdUtil.getDeviceId(app), wrapped.getString("imei"));
        assertEquals("{\"phone\":\"+56961234567\"}", BaseApplication.decode(wrapped.getString("signature")));
        assertEquals(2, wrapped.getInt("version"));

        // the host's auth token: kept encrypted, a token without validity left out, read by the page
        long validity = System.currentTimeMillis() + 3600000;
        AuthToken.setToken(app, validity, "tok-1", "login");
        // A validity of 0 is left out, so the page still reads tok-1 below.
        AuthToken.setToken(app, 0, "tok-2", "expired");
        // The token text never appears in the log or in either preferences file.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(line -> line.msg.contains("tok-")));
        assertFalse(app.getSharedPreferences("DMA_secretSharedPrefs", Context.MODE_PRIVATE).getAll().toString().contains("tok-"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getAll().toString().contains("tok-"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // Answers come back as JSON strings, so even the expiration and the flag are quoted.
        assertEquals("\"tok-1\"", call(page, "getAuthToken"));
        assertEquals("\"" + validity + "\"", call(page, "getAuthTokenExpiration"));
        assertEquals("\"false\"", call(page, "isAuthTokenExpired"));
    }

    private List<Intent> launcherBroadcasts() {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (INSTALL.equals(intent.getAction()) || UNINSTALL.equals(intent.getAction())) sent.add(intent);
        return sent;
    }

    @Test
    public void launcherShortcutsAreAskedForWithPermission() {
        Bitmap logo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Intent bank = new Intent(app, ViewProfileActivity.class).putExtra("title", "Bank");
        // Without the launcher permission nothing is broadcast, even after the looper is idled.
        dma.createShortcut("Bank", logo, bank);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcherBroadcasts().isEmpty());

        shadowOf(app).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT", "com.android.launcher.permission.UNINSTALL_SHORTCUT");
        dma.createShortcut("Acme", R.drawable.dma_ic_launcher_lucy, ViewProfileActivity.class);
        dma.createShortcut("Bank", logo, bank);
        dma.removeShortcut("Bank", bank);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = launcherBroadcasts();
        assertEquals(3, sent.size());
        // Acme was created first but is sent last: the Bank install, then the Bank uninstall, then
        // Acme.
        Intent acme = sent.get(2); // posted twice to the UI thread
        assertEquals(INSTALL, acme.getAction());
        assertEquals("Acme", acme.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent open = acme.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ViewProfileActivity.class.getName(), open.getComponent().getClassName());
        // The open intent carries exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, open.getFlags());
        assertEquals(app.getResources().getResourceName(R.drawable.dma_ic_launcher_lucy),
                ((Intent.ShortcutIconResource) acme.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName);

        assertEquals(INSTALL, sent.get(0).getAction());
        // A bitmap shortcut carries the bitmap itself; a resource shortcut carries the resource
        // name, as checked above.
        assertEquals(logo, sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        assertEquals(UNINSTALL, sent.get(1).getAction());
        assertEquals("Bank", sent.get(1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(bank, sent.get(1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
    }
}
