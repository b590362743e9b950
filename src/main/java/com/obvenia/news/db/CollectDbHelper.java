/*
 * Creates the SQLite schema for saved news: one collect_news table keyed by an autoincrement _id,
 * holding each item's owner name, category, item id, title, audio URL and creation time.
 */
package com.obvenia.news.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CollectDbHelper extends SQLiteOpenHelper {
    public CollectDbHelper(Context context,String dbName) {
        super(context, dbName, null, DATABASE_VERSION);
    }
    private static final int DATABASE_VERSION = 1;

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT makes _id grow in insert order, and the newest-first listing depends on
        // that.
        String sql_collect = "CREATE TABLE collect_news  (_id INTEGER NOT NULL  PRIMARY KEY AUTOINCREMENT, category_id INTEGER,news_id INTEGER,user_name NVARCHAR,title NVARCHAR,mp3_url NVARCHAR,create_time VARCHAR);";
        db.execSQL(sql_collect);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion){
        }
    }
}
