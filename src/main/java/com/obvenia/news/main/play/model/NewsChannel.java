/*
 * Parses the channel list stored as a JSON array in AppPreferences into NewsChannel objects sorted
 * ascending by id, and turns that list into a parallel array of names. loadChannelNames is built
 * on loadChannels, so both read the preferences again on every call and share no cached state.
 */
package com.obvenia.news.main.play.model;

import com.obvenia.news.ListItem;
import com.obvenia.news.prefs.AppPreferences;
import com.obvenia.news.util.DeviceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsChannel implements ListItem {

    private int channelId;
    private String channelName;

    public NewsChannel() {

    }

    /**
     * A null object leaves the id at 0 and the name null. A missing "id" gives -1, and a missing
     * "name" gives optString's default.
     */
    public NewsChannel(JSONObject object) {
        if (object != null) {
            channelId = object.optInt("id", -1);
            channelName = object.optString("name");
        }
    }

    /**
     * Returns null, not an empty list, when the stored JSON is empty, is an empty array, or fails
     * before any list is built. If parsing fails partway through the array, the channels parsed so
     * far are kept and still sorted.
     */
    public static List<NewsChannel> loadChannels() {
        List<NewsChannel> channels = null;
        String jsonStr = AppPreferences.getCategoryListJson();
        if (!DeviceUtil.isEmpty(jsonStr)) {
            try {
                JSONArray array = new JSONArray(jsonStr);
                if (array == null || array.length() <= 0) {
                    channels = null;
                } else {
                    channels = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        channels.add(new NewsChannel(object));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (channels != null) {
                // Sorts ascending by id, so ids 5, 2, 9 become 2, 5, 9, and channels parsed
                // without an id (-1) come first.
                Collections.sort(channels, new Comparator<NewsChannel>() {
                    @Override
                    public int compare(NewsChannel a1, NewsChannel a2) {
                        return a1.getChannelId() - a2.getChannelId();
                    }
                });
            }
        }

        return channels;
    }

    /**
     * Names come out in the same id order as loadChannels. The result is null when there are no
     * channels, so callers must test for null rather than for zero length.
     */
    public static String[] loadChannelNames() {
        String[] names = null;
        List<NewsChannel> channels = loadChannels();
        if (channels != null && channels.size() != 0) {
            final int size = channels.size();
            names = new String[size];
            for (int i = 0; i < size; i++) {
                names[i] = channels.get(i).getChannelName();
            }
        }
        return names;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }
}
