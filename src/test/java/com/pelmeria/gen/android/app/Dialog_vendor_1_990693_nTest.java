package com.pelmeria.gen.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelmeria.Runtime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Dialog_vendor_1_990693_nTest {
    @Test
    public void backPressAndDetachGoToScriptWithoutCancelling() {
        boolean[] cancelled = {false};
        // The third argument is the cancel listener; neither call below may fire it.
        Dialog_vendor_1_990693_n dialog = new Dialog_vendor_1_990693_n(RuntimeEnvironment.getApplication(), true, d -> cancelled[0] = true);
        assertTrue(Runtime.isBound(dialog));
        dialog.onBackPressed();
        dialog.onDetachedFromWindow();
        // Runs anything the dialog posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cancelled[0]);
        List<Runtime.Call> calls = Runtime.callsOn(dialog);
        assertEquals("onBackPressed", calls.get(0).method);
        assertEquals("onDetachedFromWindow", calls.get(1).method);
        // onDetachedFromWindow is forwarded with no arguments.
        assertEquals(0, calls.get(1).args.length);
    }
}
