/*
 * Keeps one CollectDbHelper for the whole process and hands out its writable database. getInstance
 * builds the helper on its first call, from the application context, so a passed Activity is not
 * held beyond its life. Because the method is synchronized, two threads cannot build two helpers.
 */
package com.obvenia.news.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {
    private static final String DATABASE_NAME = "collect_news.db";
    private static DatabaseManager instance = null;
    private final CollectDbHelper dbHelper;

    private DatabaseManager(Context context) {
        dbHelper = new CollectDbHelper(context, DATABASE_NAME);
    }

    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * QueryRunner closes the database after every call, so this opens it again each time.
     */
    public SQLiteDatabase getDatabase() {
        return dbHelper.getWritableDatabase();
    }
}
