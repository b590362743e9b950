/*
 * Holds one news entry and converts it to and from JSON. The constructor reads one object;
 * saveToCache writes a whole list under a category key, which MyService.loadCachedList reads back.
 * Both sides use the same five keys, so a field added to one must be added to the other.
 */
package com.obvenia.news.service;

import com.obvenia.news.ListItem;
import com.obvenia.news.prefs.AppPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One news entry: its audio is voice. The JSON form is that of one entry of the news_list
 * answer's "news" array, which the category cache keeps as well.
 */
public class NewsItem implements ListItem {
    private int itemId;
    private int categoryId;
    private String title;
    private String voice;
    private String publishTime;

    public NewsItem() {

    }

    public NewsItem(JSONObject object) {
        // A missing id becomes -1 and a missing string becomes empty text, as optInt and optString
        // give.
        itemId = object.optInt("id", -1);
        categoryId = object.optInt("category_id", -1);
        title = object.optString("title");
        voice = object.optString("voice");
        publishTime = object.optString("publish_time");
    }

    /**
     * Stores a category's loaded list, which MyService reads back to play through it.
     */
    public static void saveToCache(int categoryId, List<ListItem> items) {
        JSONArray array = new JSONArray();
        try {
            for (ListItem item : items) {
                // Every item must be a NewsItem; any other ListItem throws ClassCastException,
                // which is caught below, and only the items before it are saved.
                NewsItem newsItem = (NewsItem) item;
                JSONObject object = new JSONObject();
                object.put("id", newsItem.itemId);
                object.put("category_id", newsItem.categoryId);
                object.put("title", newsItem.title);
                object.put("voice", newsItem.voice);
                object.put("publish_time", newsItem.publishTime);
                array.put(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Saved even if building stopped partway, replacing the category's earlier cache.
        AppPreferences.setNewsListJson(array.toString(), categoryId);
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public String getPublishTime() {
        return publishTime;
    }
}
