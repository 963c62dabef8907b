/*
 * Routes a span's click and its draw-state styling to Runtime.callJSMethod under the same method
 * names, passing the view or paint as the only argument.
 */
package com.pelmeria.gen.android.text.style;

public class ClickableSpan_vendor_1_1413652_n extends android.text.style.ClickableSpan implements com.pelmeria.NativeScriptHashCodeProvider {
	public ClickableSpan_vendor_1_1413652_n() {
		super();
		com.pelmeria.Runtime.initInstance(this);
	}

	public void onClick(android.view.View view) {
		java.lang.Object[] args = new java.lang.Object[1];
		args[0] = view;
		com.pelmeria.Runtime.callJSMethod(this, "onClick", void.class, args);
	}

	/**
	 * Does not call super, so the default link color and underline are applied only if the
	 * forwarded handler sets them on this paint.
	 */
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
