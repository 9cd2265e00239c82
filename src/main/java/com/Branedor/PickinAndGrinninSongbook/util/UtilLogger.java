/*
 * Logs through Android's Log under one tag fixed at construction, either a given string or the
 * class's simple name. Only the e overloads write anything; w, i and d accept the same arguments
 * but have empty bodies.
 */
package com.Branedor.PickinAndGrinninSongbook.util;

import android.util.Log;

public class UtilLogger {

    public static final boolean DEBUG_MODE = false;

    private String tag;

    public UtilLogger(String tag) {
        this.tag = tag;
    }

    public UtilLogger(Class<?> clazz) {
        this.tag = clazz.getSimpleName();
    }

    private static String smartFormat(String message, Object... args) {
        // Formats only when arguments are passed, so a message holding a literal % with no
        // arguments is logged as is.
        return (args.length > 0) ? String.format(message, args) : message;
    }


    public void e(String message, Object... args) {
        Log.e(tag, smartFormat(message, args));
    }

    public void e(Exception ex, String message, Object... args) {
        Log.e(tag, smartFormat(message, args), ex);
    }

    public void w(String message, Object... args) {
    }
    public void w(Exception Ex, String message, Object... args) {
    }


    public void i(String message, Object... args) {
    }
    public void i(Exception Ex, String message, Object... args) {
    }

    public void d(String message, Object... args) {
    }
    public void d(Exception Ex, String message, Object... args) {
    }


}
