/*
 * Formats the message with String.format before handing it to android.util.Log, so a stray percent
 * sign or a missing argument throws instead of logging; the last overload also logs the
 * throwable's stack trace.
 */
package com.pridator.utils.logger;

import android.util.Log;

public class Logger {

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, String.format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }

    public static void e(String tag, Throwable tr, String format, Object... args) {
        Log.e(tag, String.format(format, args), tr);
    }
}
