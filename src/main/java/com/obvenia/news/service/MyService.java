/*
 * Plays news audio through one MediaPlayer and fetches start-up data from the news server. Screens
 * bind, register ICallbacks and drive playback through PlayerBinder. The playlist is either a
 * category's cached JSON list or the collected list, and index points into it. Playback goes
 * through playItem, which resets the player and prepares it asynchronously, then onPrepared, then
 * start, which posts progressTask once a second until playing stops. onStartCommand registers the
 * device if no id is stored and always asks for the channel list, which responseCallback saves.
 */
package com.obvenia.news.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.obvenia.news.db.CollectedNewsDao;
import com.obvenia.news.main.play.view.LoginActivity;
import com.obvenia.news.network.RequestManager;
import com.obvenia.news.network.ResponseCallback;
import com.obvenia.news.prefs.AppPreferences;
import com.obvenia.news.util.DeviceUtil;
import com.obvenia.news.util.LogUtil;
import com.obvenia.news.util.NetworkUtil;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays news audio for the bound screens, and on its start registers the device and fetches the
 * channel list from the news server.
 */
public class MyService extends Service {
    /** Whether the Home key hid the service's dialog; BaseActivity reads it. */
    public static boolean dialogHiddenByHome = false;

    /**
     * The broadcasts receiver listens for: one asks for the device id again, the other opens
     * LoginActivity.
     */
    private static final String ACTION_GET_DEVICE_ID = "com.obvenia.news.action.get.device_id";
    private static final String ACTION_RELOGIN = "com.obvenia.news.action.relogin";
    /**
     * Request tags; responseCallback tells the two answers apart by them.
     */
    private static final int WHAT_DEVICE_ID = 200;
    private static final int WHAT_CATEGORY_LIST = 201;

    /**
     * Copied before each round of events, so a callback may register or unregister while being
     * told without causing a ConcurrentModificationException.
     */
    private final List<ICallback> callbacks = new ArrayList<>();
    /**
     * Created in onCreate on the main thread, so progressTask runs on the main thread.
     */
    private final Handler handler = new Handler();
    private MediaPlayer player;
    private List<NewsItem> playlist = new ArrayList<>();
    /** The category whose cached list is the playlist; -1 while the collected list is. */
    private int playlistCategoryId = -1;
    /**
     * Position of the current item in playlist, or -1 before anything has been asked to play;
     * currentItem needs it to be in range.
     */
    private int index = -1;
    /** The player holds the current item, ready to play or paused. */
    private boolean prepared = false;
    /**
     * Stops requestDeviceId from sending a second registration while one is pending; either answer
     * clears it.
     */
    private boolean requestingDeviceId = false;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once the player pauses or ends, so a stopped player gets
            // no more reports.
            if (player.isPlaying()) {
                for (ICallback callback : new ArrayList<>(callbacks)) {
                    callback.onPlayProgress(currentItem(), player.getCurrentPosition(), player.getDuration());
                }
                // One report a second, so about 60 onPlayProgress calls for a minute of audio.
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_GET_DEVICE_ID.equals(intent.getAction())) {
                requestDeviceId();
            } else {
                // Given the filter built in onCreate, any other action is ACTION_RELOGIN.
                Intent login = new Intent(context, LoginActivity.class);
                // NEW_TASK is required to start an Activity from a service context.
                login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(login);
            }
        }
    };

    private final IBinder binder = new PlayerBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(ACTION_GET_DEVICE_ID);
        filter.addAction(ACTION_RELOGIN);
        registerReceiver(receiver, filter);

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts as soon as preparation ends; prepared lets play() resume later
                // without preparing again.
                prepared = true;
                start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // After the end, play() prepares the same item again; the next item doesn't start
                // by itself.
                prepared = false;
                handler.removeCallbacks(progressTask);
                for (ICallback callback : new ArrayList<>(callbacks)) {
                    callback.onFinish();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onPlayError(what, extra);
                // Returning true marks the error as handled, so MediaPlayer doesn't also call
                // onCompletion.
                return true;
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A negative stored id is taken to mean the device is not registered yet.
        if (AppPreferences.getDeviceId() < 0) {
            requestDeviceId();
        }
        requestCategoryList();
        // START_STICKY has the system restart the service after it is killed, which runs
        // onStartCommand and these requests again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        handler.removeCallbacks(progressTask);
        // Frees the player's native resources; the service can't play after this.
        player.release();
        super.onDestroy();
    }

    private NewsItem currentItem() {
        // Throws when index is -1 or past the end, so callers check index first or run only after
        // playItem has set it.
        return playlist.get(index);
    }

    private void playItem(int newIndex) {
        index = newIndex;
        // Clears the earlier item and stops progress reports before the new source is set; reset
        // is needed because setDataSource works only on an idle player.
        prepared = false;
        handler.removeCallbacks(progressTask);
        player.reset();
        // Without a network the player stays reset while index has already moved, so a later
        // play() retries this item.
        if (!NetworkUtil.isNetworkAvailable()) {
            for (ICallback callback : new ArrayList<>(callbacks)) {
                callback.onNetworkUnavailable();
            }
            return;
        }
        try {
            player.setDataSource(currentItem().getVoice());
            // prepareAsync returns at once; onPrepared then starts playback on the main thread.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A voice URL the player refuses ends up here and is reported like a player error.
            onPlayError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void start() {
        player.start();
        for (ICallback callback : new ArrayList<>(callbacks)) {
            callback.onNewsReceived(currentItem());
        }
        // Removing the task first stops a resume from running two progress loops at once.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    private void onPlayError(int what, int extra) {
        prepared = false;
        handler.removeCallbacks(progressTask);
        // Reset leaves the player idle and prepared false, so the next play() prepares the item
        // from its start.
        player.reset();
        for (ICallback callback : new ArrayList<>(callbacks)) {
            callback.onPlayError(what, extra);
        }
    }

    /**
     * An item matches only if both its category and its id match; returns the first match, or -1.
     */
    private static int find(List<NewsItem> list, int categoryId, int newsId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCategoryId() == categoryId && list.get(i).getItemId() == newsId) {
                return i;
            }
        }
        return -1;
    }

    private static List<NewsItem> loadCachedList(int categoryId) {
        List<NewsItem> list = new ArrayList<>();
        try {
            // A cache that fails to parse gives an empty list; a bad entry keeps only the entries
            // before it.
            JSONArray array = new JSONArray(AppPreferences.getNewsListJson(categoryId));
            for (int i = 0; i < array.length(); i++) {
                list.add(new NewsItem(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /** Plays the item out of list, which becomes the playlist, or tells that it isn't there. */
    private void playFrom(List<NewsItem> list, int listCategoryId, int categoryId, int newsId) {
        int found = find(list, categoryId, newsId);
        if (found < 0) {
            for (ICallback callback : new ArrayList<>(callbacks)) {
                callback.onNewsNotFound(categoryId, newsId);
            }
            return;
        }
        // The playlist changes only when the item is found, so a miss leaves the current playback
        // as it is.
        playlist = list;
        playlistCategoryId = listCategoryId;
        playItem(found);
    }

    private class PlayerBinder extends Binder implements IService {
        @Override
        public void registerCallback(ICallback callback) {
            // Registering the same callback twice does nothing, so each callback hears each event
            // once.
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void unregisterCallback(ICallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void play() {
            // Playing pauses; a prepared, paused item resumes; anything else prepares the current
            // item from its start, provided index is valid.
            if (player.isPlaying()) {
                player.pause();
                handler.removeCallbacks(progressTask);
                for (ICallback callback : new ArrayList<>(callbacks)) {
                    callback.onPaused(player.getCurrentPosition(), player.getDuration());
                }
            } else if (prepared) {
                start();
            } else if (index >= 0 && index < playlist.size()) {
                playItem(index);
            }
        }

        @Override
        public void next() {
            // At either end of the playlist, next and previous do nothing; there is no
            // wrap-around.
            if (index + 1 < playlist.size()) {
                playItem(index + 1);
            }
        }

        @Override
        public void previous() {
            if (index > 0) {
                playItem(index - 1);
            }
        }

        @Override
        public void seekTo(int percent) {
            if (prepared) {
                // With a duration of 200000 ms and 25 percent this seeks to 50000 ms. At 100
                // percent the product stays within int only for durations under about 5.9 hours.
                player.seekTo(player.getDuration() * percent / 100);
            }
        }

        @Override
        public void playNews(int categoryId, int newsId) {
            // The category's cached list both supplies the item and becomes the playlist, so
            // reloadPlaylist can refresh it later.
            playFrom(loadCachedList(categoryId), categoryId, categoryId, newsId);
        }

        @Override
        public void playCollectedNews(int categoryId, int newsId) {
            // -1 marks the collected list, so reloadPlaylist called with a real category id leaves
            // it alone.
            playFrom(CollectedNewsDao.getInstance(MyService.this).getCollectedNews(), -1, categoryId, newsId);
        }

        @Override
        public void reloadPlaylist(int categoryId) {
            // Only the category now playing is reloaded, and only once something has played.
            if (categoryId != playlistCategoryId || index < 0) {
                return;
            }
            // A reloaded list that no longer holds the current item (a refresh) leaves the playlist.
            List<NewsItem> list = loadCachedList(categoryId);
            int found = find(list, currentItem().getCategoryId(), currentItem().getItemId());
            if (found >= 0) {
                playlist = list;
                // index follows the current item to its place in the new list: if the item at 3 is
                // still at 3 after a further page loads, index stays 3 and next() can reach the
                // new items.
                index = found;
            }
        }
    }

    /**
     * Registers this device with the news server, which answers with its id.
     */
    private void requestDeviceId() {
        // Only one registration runs at a time; a call while one is pending is dropped.
        if (requestingDeviceId) {
            return;
        }
        requestingDeviceId = true;
        Request<String> request = NoHttp.createStringRequest("https://cloud.newsapp.example:8443/news/app_for_news/device_register?ver=1.0",
                RequestMethod.POST);
        JSONObject jsonObject = new JSONObject();
        try {
            // The device's unique id is the only field in the JSON body.
            jsonObject.put("de", DeviceUtil.getDeviceUniqueId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.setDefineRequestBody(jsonObject.toString(), "application/json");
        RequestManager.getInstance().execute(this, WHAT_DEVICE_ID, request, responseCallback, false, false);
    }

    private void requestCategoryList() {
        Request<String> request = NoHttp.createStringRequest("https://cloud.newsapp.example:8443/news/app_for_news/category_list?ver=1.0",
                RequestMethod.GET);
        RequestManager.getInstance().execute(this, WHAT_CATEGORY_LIST, request, responseCallback, false, false);
    }

    private ResponseCallback<String> responseCallback = new ResponseCallback<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            JSONObject jsonObject = null;
            int returnCode = -1;
            try {
                LogUtil.logError("onSucceed what=" + what + " response=" + response.get());
                jsonObject = new JSONObject(response.get());
                // The status is read from return_code, else from rtn. 0 means success, and -1
                // stands for a missing field or an answer that didn't parse.
                returnCode = jsonObject.optInt("return_code", -1);
                if (returnCode < 0) {
                    returnCode = jsonObject.optInt("rtn", -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            switch (what) {
                case WHAT_DEVICE_ID:
                    // Cleared before the result is checked, so a failed registration can be asked
                    // for again.
                    requestingDeviceId = false;
                    // returnCode can be 0 only if the answer parsed, so jsonObject is not null
                    // here.
                    if (returnCode == 0) {
                        AppPreferences.setDeviceId(jsonObject.optInt("device_id", -1));
                    }
                    break;
                case WHAT_CATEGORY_LIST:
                    JSONArray categories = jsonObject == null ? null : jsonObject.optJSONArray("categories");
                    if (returnCode == 0 && categories != null) {
                        String json = categories.toString();
                        // The fresh list is always saved as the temp copy; the main copy is
                        // written only when it is empty, so an existing channel list is kept.
                        AppPreferences.setTempCategoryListJson(json);
                        if (DeviceUtil.isEmpty(AppPreferences.getCategoryListJson())) {
                            AppPreferences.setCategoryListJson(json);
                        }
                    }
                    break;
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            LogUtil.logError("onFailed what=" + what);
            // Only the device request has a flag to clear; a failed channel-list request leaves
            // the stored lists as they were.
            if (what == WHAT_DEVICE_ID) {
                requestingDeviceId = false;
            }
        }
    };
}
