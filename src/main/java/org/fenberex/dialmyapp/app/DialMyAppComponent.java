/*
 * Concrete BaseApplication on the given context, passing an empty name.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;

public class DialMyAppComponent extends BaseApplication {
    public DialMyAppComponent(Context base) {
        super(base, "");
    }
}
