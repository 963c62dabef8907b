package com.ralnoro.mkt.mobile.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    @Test
    public void valueIsStoredEncryptedAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        SecureStorage storage = SecureStorage.getInstance();
        // The key must be set before any write or read.
        storage.init("app-key");
        storage.writeSimple(context, "token", "secret-42");
        // Values live in the prefs file named after SASCollector.
        String stored = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE).getString("token", "");
        // The stored value must be present and must not contain the plain text.
        assertFalse(stored.isEmpty() || stored.contains("secret-42"));
        assertEquals("secret-42", storage.readSimple(context, "token", "none"));
        storage.removeSimple(context, "token");
        // Once the entry is removed, the given default comes back.
        assertEquals("none", storage.readSimple(context, "token", "none"));
    }
}
