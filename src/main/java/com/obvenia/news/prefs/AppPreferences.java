/*
 * Keeps the app's lasting settings and cached JSON in one private SharedPreferences file,
 * common_info, opened on first access. Many keys begin with the current user name, so the token,
 * password and playback options are kept per user and follow whatever setCurrentUser last stored.
 * Set the user before reading or writing those values. Other keys end with a category id or device
 * id, and the rest are shared by all users. Every write uses commit, which writes to disk on the
 * calling thread.
 */
package com.obvenia.news.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvenia.news.system.MyApplication;
import com.obvenia.news.util.DeviceUtil;

public class AppPreferences {
    private static SharedPreferences prefs = null;

    public static String getCurrentUser() {
        // When DeviceUtil.isEmpty reports the stored name empty, temp_user is used.
        // CollectedNewsDao also matches this owner name next to the real user.
        String currentUser = getPreferences().getString("current_user", "");
        if (DeviceUtil.isEmpty(currentUser)) {
            currentUser = "temp_user";
        }
        return currentUser;
    }

    public static void setCurrentUser(String currentUser) {
        // Changing the user switches every user-prefixed key. Values stored under temp_user are
        // not moved to the new name.
        getPreferences().edit().putString("current_user", currentUser).commit();
    }

    public static void setUserToken(String token) {
        // Name and suffix are joined with no separator; for example, temp_user gives the key
        // temp_useruser_token.
        String key = getCurrentUser() + "user_token";
        getPreferences().edit().putString(key, token).commit();
        // Records this write's time in epoch milliseconds under the same user's key.
        setUserTokenTime(System.currentTimeMillis());
    }

    public static String getUserToken() {
        String key = getCurrentUser() + "user_token";
        return getPreferences().getString(key, "");
    }

    public static void setUserTokenTime(long time) {
        String key = getCurrentUser() + "user_token_time";
        getPreferences().edit().putLong(key, time).commit();
    }

    public static void setNewsListJson(String json, int categoryId) {
        // The category id is appended to the key, e.g. category 12 uses news_list_json12 and
        // news_list_time12.
        String key = "news_list_json" + categoryId;
        getPreferences().edit().putString(key, json).commit();
        // Saving a list also renews its timestamp, which getNewsListTime returns; 0 means the list
        // was never cached.
        setNewsListTime(System.currentTimeMillis(), categoryId);
    }

    public static String getNewsListJson(int categoryId) {
        String key = "news_list_json" + categoryId;
        return getPreferences().getString(key, "");
    }

    public static String getCategoryListJson() {
        return getPreferences().getString("category_list_json", "");
    }

    public static void setCategoryListJson(String json) {
        getPreferences().edit().putString("category_list_json", json).commit();
    }

    public static String getTempCategoryListJson() {
        return getPreferences().getString("temp_category_list_json", "");
    }

    public static void setTempCategoryListJson(String json) {
        getPreferences().edit().putString("temp_category_list_json", json).commit();
    }

    public static String getUpdateVersionJson() {
        return getPreferences().getString("update_version_json", "");
    }

    public static void setUpdateVersionJson(String json) {
        getPreferences().edit().putString("update_version_json", json).commit();
    }

    public static void setNewsListTime(long time, int categoryId) {
        String key = "news_list_time" + categoryId;
        getPreferences().edit().putLong(key, time).commit();
    }

    public static long getNewsListTime(int categoryId) {
        String key = "news_list_time" + categoryId;
        return getPreferences().getLong(key, 0);
    }

    public static String getUserPassword() {
        String key = getCurrentUser() + "user_password";
        return getPreferences().getString(key, "");
    }

    public static void setUserPassword(String password) {
        String key = getCurrentUser() + "user_password";
        getPreferences().edit().putString(key, password).commit();
    }

    public static void setDeviceId(int deviceId) {
        // Keyed by DeviceUtil.getDeviceUniqueId rather than by user, so the value survives user
        // switches; the getter returns -1 when none was stored.
        String key = "device_id" + DeviceUtil.getDeviceUniqueId();
        getPreferences().edit().putInt(key, deviceId).commit();
    }

    public static int getDeviceId() {
        String key = "device_id" + DeviceUtil.getDeviceUniqueId();
        return getPreferences().getInt(key, -1);
    }

    public static void setAutoStart(boolean isAutoStart) {
        String key = getCurrentUser() + "is_auto_start";
        getPreferences().edit().putBoolean(key, isAutoStart).commit();
    }

    public static boolean isAutoStart() {
        String key = getCurrentUser() + "is_auto_start";
        // Auto start and auto play default to true for a user who never set them; the auto start
        // type defaults to 0.
        return getPreferences().getBoolean(key, true);
    }

    public static void setAutoStartType(int autoStartType) {
        String key = getCurrentUser() + "auto_start_type";
        getPreferences().edit().putInt(key, autoStartType).commit();
    }

    public static int getAutoStartType() {
        String key = getCurrentUser() + "auto_start_type";
        return getPreferences().getInt(key, 0);
    }

    public static void setAutoPlay(boolean isAutoPlay) {
        String key = getCurrentUser() + "is_auto_play";
        getPreferences().edit().putBoolean(key, isAutoPlay).commit();
    }

    public static boolean isAutoPlay() {
        String key = getCurrentUser() + "is_auto_play";
        return getPreferences().getBoolean(key, true);
    }

    public static void setPausedByUser(boolean isPausedByUser) {
        // This flag and the ones below are shared by all users, and all default to false.
        getPreferences().edit().putBoolean("is_paused_by_user", isPausedByUser).commit();
    }

    public static boolean isPausedByUser() {
        return getPreferences().getBoolean("is_paused_by_user", false);
    }

    public static boolean isAllowBluetoothControl() {
        return getPreferences().getBoolean("allow_bluetooth_control", false);
    }

    public static void setAllowBluetoothControl(boolean allowBluetoothControl) {
        getPreferences().edit().putBoolean("allow_bluetooth_control", allowBluetoothControl).commit();
    }

    public static boolean isShowRecognizeAfterQuit() {
        return getPreferences().getBoolean("show_recognize_after_quit", false);
    }

    public static void setShowRecognizeAfterQuit(boolean showRecognizeAfterQuit) {
        getPreferences().edit().putBoolean("show_recognize_after_quit", showRecognizeAfterQuit).commit();
    }

    private static SharedPreferences getPreferences() {
        // Needs MyApplication.getInstance to return the running application, whose context opens
        // the file.
        if (prefs == null) {
            prefs = MyApplication.getInstance().getSharedPreferences("common_info", Context.MODE_PRIVATE);
        }
        return prefs;
    }
}
