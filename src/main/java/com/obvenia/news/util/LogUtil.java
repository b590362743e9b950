/*
 * Writes error and info messages to the Android log under one shared tag.
 */
package com.obvenia.news.util;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "co_for_news";

	public static void logError(String msg) {
		Log.e(TAG, msg);
	}

	public static void logInfo(String msg) {
		Log.i(TAG, msg);
	}
}
