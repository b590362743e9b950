/*
 * Picks one of Toast's two fixed lengths from a time in milliseconds and returns the toast without
 * showing it, so the caller must call show.
 */
package com.obvenia.news.custom;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    /**
     * duration is in milliseconds; Android shows a toast for one of its two lengths, so anything
     * up to the short one (2 s) is short and longer is long.
     */
    public static Toast makeText(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }
}
