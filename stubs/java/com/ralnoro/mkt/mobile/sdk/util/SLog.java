// Stand-in for the marketing SDK's logger: String.format messages to android.util.Log; a Throwable
// given last is logged with its stack trace.
package com.ralnoro.mkt.mobile.sdk.util;

import android.util.Log;

import java.util.Arrays;

public final class SLog {
    private SLog() {
    }

    public static void e(String tag, String format, Object... args) {
        Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        Log.e(tag, format(format, t == null ? args : Arrays.copyOf(args, args.length - 1)), t);
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    private static String format(String format, Object[] args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
