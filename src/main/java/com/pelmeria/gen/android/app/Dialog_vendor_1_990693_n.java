/*
 * Subclasses the platform Dialog so that back presses and window detachment are handed to
 * Runtime.callJSMethod by name, with each constructor registering the new instance through
 * Runtime.initInstance right after the superclass is built.
 */
package com.pelmeria.gen.android.app;

public class Dialog_vendor_1_990693_n extends android.app.Dialog implements com.pelmeria.NativeScriptHashCodeProvider {
	public Dialog_vendor_1_990693_n(android.content.Context context) {
		super(context);
		com.pelmeria.Runtime.initInstance(this);
	}

	public Dialog_vendor_1_990693_n(android.content.Context context, int param_1) {
		super(context, param_1);
		com.pelmeria.Runtime.initInstance(this);
	}

	protected Dialog_vendor_1_990693_n(android.content.Context context, boolean param_1, android.content.DialogInterface.OnCancelListener param_2) {
		super(context, param_1, param_2);
		com.pelmeria.Runtime.initInstance(this);
	}

	/**
	 * Does not call super, so the default cancel on back happens only if the forwarded handler
	 * brings it about.
	 */
	public void onBackPressed() {
		java.lang.Object[] args = new java.lang.Object[0];
		com.pelmeria.Runtime.callJSMethod(this, "onBackPressed", void.class, args);
	}

	public void onDetachedFromWindow() {
		java.lang.Object[] args = new java.lang.Object[0];
		com.pelmeria.Runtime.callJSMethod(this, "onDetachedFromWindow", void.class, args);
	}

	public int hashCode__super() {
		return super.hashCode();
	}

	public boolean equals__super(java.lang.Object other) {
		return super.equals(other);
	}

}
