package com.pelmeria.gen.android.text.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.TextPaint;
import android.view.View;

import com.pelmeria.Runtime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpansTest {
    @Test
    public void spansLeaveClicksAndStylingToScript() {
        ClickableSpan_vendor_1_1413652_n clickable = new ClickableSpan_vendor_1_1413652_n();
        MetricAffectingSpan_vendor_1_1412635_t metric = new MetricAffectingSpan_vendor_1_1412635_t();
        assertTrue(Runtime.isBound(clickable) && Runtime.isBound(metric));
        View view = new View(RuntimeEnvironment.getApplication());
        TextPaint paint = new TextPaint();
        clickable.onClick(view);
        clickable.updateDrawState(paint);
        metric.updateMeasureState(paint);
        metric.updateDrawState(paint);
        // ClickableSpan's own updateDrawState underlines the text, so no underline shows the call
        // went only to the script.
        assertFalse(paint.isUnderlineText());
        // Calls are recorded per object in the order made: index 0 is the click and index 1 is the
        // styling.
        List<Runtime.Call> calls = Runtime.callsOn(clickable);
        assertEquals("onClick", calls.get(0).method);
        assertSame(view, calls.get(0).args[0]);
        assertEquals("updateDrawState", calls.get(1).method);
        calls = Runtime.callsOn(metric);
        assertEquals("updateMeasureState", calls.get(0).method);
        assertEquals("updateDrawState", calls.get(1).method);
        assertSame(paint, calls.get(1).args[0]);
    }
}
