/*
 * Forwards each broadcast to Runtime.callJSMethod as onReceive with the context and intent in that
 * order, after the constructor registers the instance through Runtime.initInstance; the two
 * __super methods expose the inherited hashCode and equals.
 */
package com.pelmeria.gen.android.content;

public class BroadcastReceiver_vendor_1_1044025_n extends android.content.BroadcastReceiver implements com.pelmeria.NativeScriptHashCodeProvider {
	public BroadcastReceiver_vendor_1_1044025_n() {
		super();
		com.pelmeria.Runtime.initInstance(this);
	}

	public void onReceive(android.content.Context context, android.content.Intent intent) {
		java.lang.Object[] args = new java.lang.Object[2];
		args[0] = context;
		args[1] = intent;
		com.pelmeria.Runtime.callJSMethod(this, "onReceive", void.class, args);
	}

	public int hashCode__super() {
		return super.hashCode();
	}

	public boolean equals__super(java.lang.Object other) {
		return super.equals(other);
	}

}
