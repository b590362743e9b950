/* Stand-in for NoHttp's Logger (see NoHttp.java): logs each exchange while debug is on. */
package com.yanzhenjie.nohttp;

import android.util.Log;

public class Logger {
    private static boolean debug = false;

    public static void setDebug(boolean debug) {
        Logger.debug = debug;
    }

    public static void d(String message) {
        if (debug) {
            Log.d("NoHttp", message);
        }
    }
}
