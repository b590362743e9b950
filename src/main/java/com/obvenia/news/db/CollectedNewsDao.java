/*
 * Stores, lists, checks and removes the news items a user has saved, using the collect_news table.
 * One lazily created instance keeps the shared DatabaseManager, and every method builds a new
 * QueryRunner over it, so each call opens and closes its own database handle. Rows are owned by
 * the name from AppPreferences.getCurrentUser. Reads and deletes also match the temp_user owner,
 * so items saved before a user name existed stay visible afterwards.
 */
package com.obvenia.news.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.obvenia.news.prefs.AppPreferences;
import com.obvenia.news.service.NewsItem;
import com.obvenia.news.util.LogUtil;

import java.util.List;

public class CollectedNewsDao {
    private static CollectedNewsDao sInstance = null;
    private static DatabaseManager dbManager = null;

    /**
     * Only the first call's context is used; later calls get the existing instance back.
     */
    public static CollectedNewsDao getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CollectedNewsDao(context);
        }
        return sInstance;
    }

    private CollectedNewsDao(Context context) {
        dbManager = DatabaseManager.getInstance(context);
    }

    public long saveNews(NewsItem newsItem) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("news_id", newsItem.getItemId());
        contentValues.put("category_id", newsItem.getCategoryId());
        contentValues.put("mp3_url", newsItem.getVoice());
        contentValues.put("title", newsItem.getTitle());
        contentValues.put("user_name", AppPreferences.getCurrentUser());
        // Epoch milliseconds are stored as decimal text in the VARCHAR column.
        contentValues.put("create_time", System.currentTimeMillis() + "");
        // Yields the new row id, or -1 when the insert fails, because QueryRunner.insert catches
        // the error. No duplicate check is made, so saving the same item twice adds two rows.
        long rowId = QueryRunner.create(dbManager).insert("collect_news", contentValues);
        LogUtil.logError("saveNewsItem rowId:" + rowId);
        return rowId;
    }

    public List<NewsItem> getCollectedNews() {
        String userName = AppPreferences.getCurrentUser();
        // The mapper reads columns by name, so the select must keep listing news_id, category_id,
        // title and mp3_url. The descending _id order puts the newest saves first.
        List<NewsItem> newsItems = QueryRunner.create(dbManager).query(new QueryRunner.RowMapper<NewsItem>() {
            @Override
            public NewsItem mapRow(Cursor cursor, int index) {
                NewsItem newsItem = new NewsItem();
                newsItem.setItemId(cursor.getInt(cursor.getColumnIndex("news_id")));
                newsItem.setCategoryId(cursor.getInt(cursor.getColumnIndex("category_id")));
                newsItem.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                newsItem.setVoice(cursor.getString(cursor.getColumnIndex("mp3_url")));
                return newsItem;
            }
        }, "select news_id, category_id,title, mp3_url from collect_news  where (user_name = ? or user_name = ?) order by _id desc",
                new String[] {userName, "temp_user"});
        int resultSize = newsItems != null ? newsItems.size() : 0;
        LogUtil.logError("getCollectedNewsList resultSize:" + resultSize);
        return newsItems;
    }

    public boolean isNewsCollected(int categoryId, int newsId) {
        boolean result = true;
        String userName = AppPreferences.getCurrentUser();
        String countSql = "select COUNT(*) FROM collect_news " +
                " where (user_name = ? or user_name = ?) and category_id = ? and news_id = ?";
        // Ids are bound as text. queryInt gives 0 on failure, so a failed count reads as not
        // collected. A count of 2 from a duplicate save still reads as collected.
        int recordCount = QueryRunner.create(dbManager).queryInt(countSql, new String[] {
                userName, "temp_user", categoryId + "", newsId + ""}).intValue();
        if (recordCount <= 0) {
            result = false;
        }
        LogUtil.logError("isNewsExist categoryId:" + categoryId + " newsId:" + newsId + " result:" + result);
        return result;
    }

    public void deleteNews(int categoryId, int newsId) {
        String userName = AppPreferences.getCurrentUser();
        // Removes every matching row, duplicates included; the deleted count, 0 on failure, is
        // only logged.
        int result = QueryRunner.create(dbManager).delete("collect_news",
                "(user_name = ? or user_name = ?) and category_id = ? and news_id = ?", new String[] {
                        userName, "temp_user", categoryId + "", newsId + ""});
        LogUtil.logError("deleteNewsByCategoryIdAndNewsId categoryId:" + categoryId + " newsId:" + newsId + " result:" + result);
    }
}
