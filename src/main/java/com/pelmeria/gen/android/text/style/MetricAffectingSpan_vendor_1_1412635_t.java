/*
 * Sends both paint callbacks, for measuring and for drawing, to Runtime.callJSMethod by name with
 * the TextPaint as sole argument, after the constructor registers the instance via
 * Runtime.initInstance.
 */
package com.pelmeria.gen.android.text.style;

public class MetricAffectingSpan_vendor_1_1412635_t extends android.text.style.MetricAffectingSpan implements com.pelmeria.NativeScriptHashCodeProvider {
	public MetricAffectingSpan_vendor_1_1412635_t() {
		super();
		com.pelmeria.Runtime.initInstance(this);
	}

	/**
	 * Changes the forwarded handler makes to this paint affect text measurement, so size or
	 * typeface changes must be made here as well as in updateDrawState.
	 */
	public void updateMeasureState(android.text.TextPaint textPaint) {
		java.lang.Object[] args = new java.lang.Object[1];
		args[0] = textPaint;
		com.pelmeria.Runtime.callJSMethod(this, "updateMeasureState", void.class, args);
	}

	public void updateDrawState(android.text.TextPaint textPaint) {
		java.lang.Object[] args = new java.lang.Object[1];
		args[0] = textPaint;
		com.pelmeria.Runtime.callJSMethod(this, "updateDrawState", void.class, args);
	}

	public int hashCode__super() {
		return super.hashCode();
	}

	public boolean equals__super(java.lang.Object other) {
		return super.equals(other);
	}

}
