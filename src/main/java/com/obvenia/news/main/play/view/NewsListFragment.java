/*
 * Shows one category's news as a paged, pull-to-refresh list and starts playback of a tapped item
 * through a bound play service. initViews wires the list, loads the first page only when the view
 * exists, no load has yet succeeded and the page is visible (setUserVisibleHint checks the same
 * three flags), and then binds the service. The service connection registers playListener, whose
 * events update playingCategoryId and playingNewsId and redraw the rows. loadNewsList asks for 12
 * items starting at page*12; newsCallback appends them, advances page, caches the list and asks
 * the service to reload its playlist. onDestroy unregisters the listener and unbinds.
 */
package com.obvenia.news.main.play.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obvenia.news.BaseFragment;
import com.obvenia.news.ListItem;
import com.obvenia.news.R;
import com.obvenia.news.custom.DialogUtils;
import com.obvenia.news.custom.RefreshListView;
import com.obvenia.news.main.play.adapter.PlayListAdapter;
import com.obvenia.news.network.RequestManager;
import com.obvenia.news.network.ResponseCallback;
import com.obvenia.news.prefs.AppPreferences;
import com.obvenia.news.service.IService;
import com.obvenia.news.service.MyService;
import com.obvenia.news.service.NewsItem;
import com.obvenia.news.service.ICallback;
import com.obvenia.news.system.MyApplication;
import com.obvenia.news.util.DeviceUtil;
import com.obvenia.news.util.LogUtil;
import com.obvenia.news.util.UserSessionUtil;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsListFragment extends BaseFragment {
    /**
     * Read from the arguments and used only in log messages.
     */
    private int pageIndex;
    /**
     * Defaults to -1 when absent from the arguments; it goes into the request URL, is the cache
     * key and is passed to playNews and reloadPlaylist.
     */
    private int categoryId;
    private RefreshListView listView;
    private PlayListAdapter newsAdapter;
    private TextView noDataText;
    private List<ListItem> newsList;
    /**
     * Next page to request: reset to 0 by a top refresh, incremented after each successful
     * response, and 0 also means the list is cleared before new items are appended.
     */
    private int page = 0; //页码
    /**
     * Stays true until a response with return code 0 arrives, so the automatic first load is
     * retried on later visibility changes until one succeeds.
     */
    private boolean firstLoad = true; //是否是第一次加载
    private boolean visibleToUser = false; //是否可见
    private boolean viewInited = false;
    /**
     * Set before a request is sent and cleared by both callbacks, so a refresh during a pending
     * request only stops the refresh animation.
     */
    private boolean loadingNews = false; //是否在加载新闻
    private IService playService;
    private int playingCategoryId;
    /**
     * Mirrors what the service reports; playback end, error and not-found reset it to -1.
     */
    private int playingNewsId; //正在播放的新闻id
    private long lastClickTime; //上一次点击新闻的时间，避免快速连续点击
    /**
     * Only the first onPlayProgress after this fragment is created copies the playing item into
     * the state.
     */
    private boolean firstPlayState = true;

    /**
     * 判断是否点击的速度过快，点击一个新闻后短时间内不要点击
     */
    private boolean isClickBusy() {
        // Only an accepted click moves lastClickTime, so busy taps do not extend the wait:
        // accepted at 0 ms, a tap at 500 ms is busy (500 < 800), and a tap at 900 ms is accepted.
        long now = System.currentTimeMillis();
        long pass = now - lastClickTime;
        LogUtil.logError("isNewsClickBusy():" + pass);
        boolean busy = pass < 800;
        if (!busy) {
            lastClickTime = now;
        }
        return busy;
    }

    /**
     * 绑定service，控制播放
     */
    private void bindPlayService() {
        Intent intent = new Intent();
        intent.setClass(hostActivity, MyService.class);
        // Binds through the application context; onDestroy unbinds through the same context, which
        // must match the one used here.
        hostActivity.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 正在播放的新闻状态发生变化
     */
    private void refreshPlayingState() {
        // Skips the redraw while the page is hidden or before the adapter exists; the ids are
        // still kept, and setUserVisibleHint calls this again when the page is shown.
        if (visibleToUser && newsAdapter != null) {
            // 需要更新新闻状态(是否正在播放)
            newsAdapter.setSelectedChannelId(playingCategoryId);
            newsAdapter.setSelectedItemId(playingNewsId);
            newsAdapter.notifyDataSetChanged();
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // The binder from MyService must implement IService, or this cast throws
            // ClassCastException.
            playService = (IService) boundService;

            if (playService != null) {
                try {
                    // From here on playListener receives the service's playback events until
                    // onDestroy unregisters it.
                    playService.registerCallback(playListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            playService = null;
        }

    };

    private ICallback playListener = new ICallback() {
        @Override
        public void onNetworkUnavailable() {

        }

        /**
         * 播放完毕后，所有的按钮状态应该是等待
         */
        @Override
        public void onFinish() {
            // Playback ended, so the playing id is reset to -1 and the rows are redrawn.
            playingNewsId = -1;
            refreshPlayingState();
        }

        @Override
        public void onPlayError(int what, int extra) {
            playingNewsId = -1;
            refreshPlayingState();
        }

        @Override
        public void onNewsNotFound(int categoryId, int newsId) {
            playingNewsId = -1;
            refreshPlayingState();
        }

        @Override
        public void onNewsReceived(NewsItem item) {
            // The service moved to a new item, which may belong to another category, so both ids
            // are taken from the item.
            playingCategoryId = item.getCategoryId();
            playingNewsId = item.getItemId();
            refreshPlayingState();
        }

        @Override
        public void onPaused(int position, int duration) {

        }

        @Override
        public void onPlayProgress(NewsItem item, int position, int duration) {
            // The flag is cleared first, so later progress events do no work here.
            if (firstPlayState) {
                // 开始播放后的第一条新闻需要更新播放状态
                firstPlayState = false;
                playingCategoryId = item.getCategoryId();
                playingNewsId = item.getItemId();
                refreshPlayingState();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments returns null if the fragment was created without arguments, which would
        // make this line throw.
        pageIndex = getArguments().getInt("pageIndex", 0);
        categoryId = getArguments().getInt("categoryId", -1);

        LogUtil.logInfo("NewsListFragment onCreate:" + pageIndex);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_list, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        noDataText = (TextView) view.findViewById(R.id.noDataText);
        listView = (RefreshListView)view.findViewById(R.id.mListView);

        // newsCallback changes this same list in place and then calls notifyDataSetChanged.
        newsList = new ArrayList<>();
        newsAdapter = new PlayListAdapter(hostActivity);
        newsAdapter.setItems(newsList);
        listView.setAdapter(newsAdapter);

        listView.setonTopRefreshListener(new RefreshListView.TopRefreshListener(){

            @Override
            public void onRefresh() {
                // Resetting page makes the next successful response clear the list rather than
                // append to it.
                page = 0;
                loadNewsList();
            }
        });

        listView.setonBottomRefreshListener(new RefreshListView.BottomRefreshListener(){

            @Override
            public void onRefresh() {
                // Bottom refresh keeps page, so the next 12 items are appended.
                loadNewsList();
            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is not a news row; position p maps to newsList index p - 1, so
                // position 3 selects the third item.
                if (position > 0 && !isClickBusy()) {
                    // The current list is written to the category cache before the service is
                    // asked to play from it.
                    NewsItem.saveToCache(categoryId, newsList);

                    NewsItem item = (NewsItem) newsList.get(position - 1);
                    // 防止service未连接
                    if (playService != null) {
                        try {
                            // The highlight changes before playNews is called, so it shows at once
                            // and is not undone if playNews throws.
                            playingCategoryId = item.getCategoryId();
                            playingNewsId = item.getItemId();
                            refreshPlayingState();
                            playService.playNews(categoryId, item.getItemId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        });

        viewInited = true;
        // Covers the case where the page was made visible before its view existed; otherwise
        // setUserVisibleHint starts the load later.
        if (viewInited && firstLoad && visibleToUser) {
            loadNewsList();
        }

        bindPlayService();
    }

    /**
     * 加载新闻列表
     */
    private void loadNewsList() {
        // Without a device id, a new one is requested by broadcast and the refresh animation is
        // stopped, but this method does not retry by itself.
        int deviceId = AppPreferences.getDeviceId();
        if (deviceId < 0) {
            //没有设备Id，重新获取
            requestDeviceId();
            listView.refreshComplete();
            return;
        }
        if (loadingNews) {
            //防止重复加载
            listView.refreshComplete();
            return;
        }
        loadingNews = true;
        // Offset of the first item to fetch, e.g. page 2 gives index 24 with size 12.
        int index = page * 12;
        String url = "https://cloud.newsapp.example:8443/news/app_for_news/news_list?ver=1.0&category_id=" + categoryId
                + "&index=" + index + "&size=12";
        // A logged-in user is identified by access token, otherwise by device id.
        if (UserSessionUtil.isLoggedIn()) {
            url = url + "&access_token=" + AppPreferences.getUserToken();
        } else {
            url = url + "&device_id=" + deviceId;
        }

        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        // The request code 100 is how both callbacks recognise this request.
        RequestManager.getInstance().execute(hostActivity, 100, request, newsCallback, true, true);
    }

    private ResponseCallback<String> newsCallback = new ResponseCallback<String>() {
        @Override
        public void onFailed(int what, Response<String> response) {
            LogUtil.logError("onFailed what=" + what);

            // Ignores the result once the host activity is gone or finishing, leaving loadingNews
            // set.
            if (hostActivity == null || hostActivity.isFinishing()) {
                return;
            }
            switch (what) {
                case 100: {
                    loadingNews = false;
                    listView.refreshComplete();
                    DialogUtils.showMessageDialog(hostActivity, null, getString(R.string.network_error), null);
                }
                break;
            }
        }

        @Override
        public void onSucceed(int what, Response<String> response) {
            JSONObject jsonObject = null;
            // Stays -1 if the body fails to parse, and falls back to "rtn" when "return_code" is
            // missing or negative.
            int returnCode = -1;
            try {
                LogUtil.logError("onSucceed what=" + what + " response=" + response.get());
                jsonObject = new JSONObject(response.get());
                returnCode = jsonObject.optInt("return_code", -1);
                if (returnCode < 0) {
                    returnCode = jsonObject.optInt("rtn", -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (hostActivity == null || hostActivity.isFinishing()) {
                return;
            }
            switch (what) {
                case 100: {
                    loadingNews = false;
                    listView.refreshComplete();
                    // Success needs both a parsed body and return code 0; only then is firstLoad
                    // cleared.
                    if (returnCode == 0 && jsonObject != null) {
                        firstLoad = false;

                        //成功获取到新闻列表
                        if (page == 0) {
                            newsList.clear();
                        }
                        try {
                            // An exception while parsing stops adding the remaining items, but the
                            // items already added are kept and page still advances.
                            if (DeviceUtil.hasValue(jsonObject, "news")) {
                                JSONArray dataArray = jsonObject.getJSONArray("news");
                                if (dataArray != null && dataArray.length() > 0) {
                                    int size = dataArray.length();
                                    for (int i = 0; i < size; i++) {
                                        JSONObject itemObject = dataArray.getJSONObject(i);
                                        NewsItem newsItem = new NewsItem(itemObject);
                                        newsList.add(newsItem);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Advances even when the response has no items, so the next bottom refresh
                        // asks for the following offset.
                        page++;

                        newsAdapter.notifyDataSetChanged();
                        //新闻缓存到本地
                        NewsItem.saveToCache(categoryId, newsList);

                        // 防止service未连接
                        if (playService != null) {
                            try {
                                // Runs after the cache write so the service can pick up the
                                // refreshed list for this category.
                                playService.reloadPlaylist(categoryId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Code 11 clears user info and reloads, code 12 clears the token, reloads
                        // and broadcasts a relogin, code 10 only requests a device id, and any
                        // other code just ends the refresh.
                        switch (returnCode) {
                            case 11:
                                UserSessionUtil.clearUserInfo();
                                loadNewsList();
                                break;
                            case 12:
                                AppPreferences.setUserToken("");
                                loadNewsList();
                                relogin();
                                break;
                            case 10:
                                //设备获取失败，需要重新获取
                                requestDeviceId();
                                break;
                        }
                    }
                }
                break;
            }
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        LogUtil.logInfo("NewsListFragment isVisibleToUser:" + isVisibleToUser + " :" + pageIndex);
        // This can run before onCreateView, which is why the load is also gated on viewInited.
        visibleToUser = isVisibleToUser;
        if (viewInited && firstLoad && visibleToUser) {
            loadNewsList();
        }
        refreshPlayingState();

        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * 重新获取设备Id
     */
    private void requestDeviceId() {
        MyApplication.getInstance().sendGetDeviceIdBroadcast();
    }

    /**
     * 退出登录
     */
    private void relogin() {
        MyApplication.getInstance().sendReloginBroadcast();
    }

    @Override
    public void onDestroy() {
        if (playService != null) {
            try {
                playService.unregisterCallback(playListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Unbinds from the application context used in bindPlayService.
        hostActivity.getApplicationContext().unbindService(serviceConnection);

        super.onDestroy();
    }
}
