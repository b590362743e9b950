/*
 * A process-wide holder, created on first use, for the application context; init takes the
 * application context of whatever context it is given, so an Activity passed in is not kept.
 */
package com.obvenia.news.util;

import android.content.Context;

/**
 * Keeps the application context.
 */
public class AppManager {
    private static AppManager instance = null;
    private Context context;

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
