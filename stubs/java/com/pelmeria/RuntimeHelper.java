// Stand-in for the JavaScript runtime's helper that creates the runtime for a Context (see Runtime).
package com.pelmeria;

import android.content.Context;

public final class RuntimeHelper {
    private RuntimeHelper() {
    }

    public static Runtime initRuntime(Context context) {
        return new Runtime();
    }
}
