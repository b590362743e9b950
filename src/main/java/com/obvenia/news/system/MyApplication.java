/*
 * Application subclass that stores itself in a static field during onCreate, then initializes
 * NoHttp with an OkHttp executor and debug logging, initializes AppManager, promotes a pending
 * category list in AppPreferences and caches the screen size from DeviceUtil. Other code reaches
 * it through getInstance for the top activity's class name, the version name, the MARKET_CHANNEL
 * meta-data value and four methods that each broadcast an intent carrying only an action.
 */
package com.obvenia.news.system;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obvenia.news.R;
import com.obvenia.news.prefs.AppPreferences;
import com.obvenia.news.util.AppManager;
import com.obvenia.news.util.DeviceUtil;
import com.yanzhenjie.nohttp.Logger;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.OkHttpNetworkExecutor;

import java.util.List;

public class MyApplication extends Application {
    /**
     * Returns null until onCreate has run for this process.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenWidth() {
        return this.screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public int getScreenHeight() {
        return this.screenHeight;
    }

    private static MyApplication instance = null;
    /**
     * Copies the temp category list over the stored one only when it is non-empty and differs, so
     * an empty temp value never clears the stored one.
     */
    private void syncCategoryList(){
        String tempCategoryList = AppPreferences.getTempCategoryListJson();
        String categoryList = AppPreferences.getCategoryListJson();
        if (!DeviceUtil.isEmpty(tempCategoryList) && !tempCategoryList.equals(categoryList)){
            AppPreferences.setCategoryListJson(tempCategoryList);
        }
    }

    /**
     * Filled once in onCreate from DeviceUtil; the setters let other code overwrite them later.
     */
    private int screenWidth;
    private int screenHeight;

    public String getTopActivityName(){
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Asks for just one task, so element 0 is the top one; an empty string is returned when
        // the list is null or empty.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        if (runningTaskInfos != null && runningTaskInfos.size() > 0){
            return runningTaskInfos.get(0).topActivity.getClassName();
        }
        return "";
    }

    /**
     * Receivers must filter on this exact action string, since the intent has no component, extras
     * or data.
     */
    public void sendGetDeviceIdBroadcast(){
        Intent intent = new Intent();
        intent.setAction("com.obvenia.news.action.get.device_id");
        sendBroadcast(intent);
    }

    public void sendReloginBroadcast(){
        Intent intent = new Intent();
        intent.setAction("com.obvenia.news.action.relogin");
        sendBroadcast(intent);
    }

    public void sendMainActivityDestroyBroadcast(){
        Intent intent = new Intent();
        intent.setAction("com.obvenia.news.action.mainActivity.destroy");
        sendBroadcast(intent);
    }

    public void sendActivityRestartBroadcast(){
        Intent intent = new Intent();
        intent.setAction("com.obvenia.news.action.activity.reStart");
        sendBroadcast(intent);
    }

    public String getVersionName() {
        String packageVersionName;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            packageVersionName = pInfo.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any lookup failure falls back to a localized placeholder, so callers never get null
            // here.
            packageVersionName = getString(R.string.version_unknown);
        }
        return packageVersionName;
    }

    /**
     * 读取 AndroidManifest.xml 中 meta-data 的 MARKET_CHANNEL 渠道值
     *
     * @return 渠道值，读取不到时为 null
     */
    public String getMarketChannel() {
        String channel = null;
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai && null != ai.metaData) {
                // If the key is absent, String.valueOf turns the null into the text "null"; null
                // comes back only when metadata is missing or the lookup throws.
                channel = String.valueOf(ai.metaData.get("MARKET_CHANNEL"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

	@Override
	public void onCreate() {
        super.onCreate();
        // Assigned before any other setup so getInstance already works inside the initializers
        // below.
        instance = this;

        //初始化NoHttp
        NoHttp.initialize(this, new NoHttp.Config().setNetworkExecutor(new OkHttpNetworkExecutor()));
        //设置DEBUG模式
        Logger.setDebug(true);

        //初始化应用管理类
        AppManager.getInstance().init(getApplicationContext());

        // Runs at every process start, so a non-empty temp list saved earlier becomes the stored
        // list here.
        syncCategoryList();
        this.setScreenWidth(DeviceUtil.getScreenWidth());
        this.setScreenHeight(DeviceUtil.getScreenHeight());
	}
}
