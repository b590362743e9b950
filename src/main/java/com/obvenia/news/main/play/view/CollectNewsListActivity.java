/*
 * Lists the user's collected news from CollectedNewsDao and controls their playback through a
 * bound MyService. Commands go out through the IService binder (play, previous, next, seek, play a
 * collected item). State comes back through the ICallback stub, which updates the shared fields
 * for the current item, progress and play state, then refreshes the matching views. The collect
 * button adds or removes the current item in the DAO and reloads the list, so un-collecting the
 * playing item drops it from the list. The binder exists only between onServiceConnected and
 * onServiceDisconnected, so every command checks it for null first.
 */
package com.obvenia.news.main.play.view;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvenia.news.BaseActivity;
import com.obvenia.news.R;
import com.obvenia.news.ListItem;
import com.obvenia.news.custom.DialogUtils;
import com.obvenia.news.db.CollectedNewsDao;
import com.obvenia.news.main.play.adapter.PlayListAdapter;
import com.obvenia.news.service.ICallback;
import com.obvenia.news.service.IService;
import com.obvenia.news.service.MyService;
import com.obvenia.news.service.NewsItem;
import com.obvenia.news.util.DeviceUtil;
import com.obvenia.news.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class CollectNewsListActivity extends BaseActivity {

    private ListView listView;
    private List<ListItem> newsList;
    private PlayListAdapter adapter;
    private TextView curTimeView;
    private TextView sumTimeView;
    private SeekBar seekBar;
    private ImageView preButton;
    private ImageView pauseButton;
    private ImageView nextButton;
    private ImageView collectButton;

    /**
     * Time of the last accepted list tap, in milliseconds, read and updated by isClickBusy.
     */
    private long lastClickTime;

    NewsItem currentItem;
    /**
     * A value of -1 in either id means nothing is current. The error, not-found and finish
     * callbacks reset both ids together.
     */
    int currentCategoryId = 0;
    int currentNewsId = 0;
    private int totalDuration = 0;
    private int playPosition = 0;
    private boolean serviceBound = false;
    private boolean playing = false;
    boolean collected = false;
    /**
     * Cleared by the first progress report, the only progress report that sets the current item.
     */
    private boolean firstLoad = true;

    IService playerBinder;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Registering the listener here is what starts the flow of progress and state
            // callbacks into this screen.
            playerBinder = (IService) service;
            if (playerBinder != null) {
                try {
                    playerBinder.registerCallback(playerListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerBinder = null;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.backImg:
                    finishWithSlide();
                    break;
                case R.id.collectImg:
                    // With no current item there is nothing to collect, so the tap is ignored.
                    if (currentCategoryId < 0 || currentNewsId < 0 || currentItem == null) {
                        break;
                    }
                    // Removing is confirmed by a dialog, while adding happens immediately.
                    if (collected) {
                        DialogUtils.showConfirmDialog(activity, null, getString(R.string.sure_un_collect_news),
                                new DialogUtils.ConfirmDialogListener() {
                                    @Override
                                    public void onConfirm(Dialog dialog) {
                                        dialog.dismiss();
                                        CollectedNewsDao.getInstance(activity).deleteNews(currentCategoryId, currentNewsId);
                                        onCollectChanged(true);
                                    }

                                    @Override
                                    public void onCancel(Dialog dialog) {
                                        dialog.dismiss();
                                    }
                                });
                    } else {
                        CollectedNewsDao.getInstance(activity).saveNews(currentItem);
                        onCollectChanged(false);
                    }
                    break;
                case R.id.pauseOrStartImg:
                    if (playerBinder != null) {
                        try {
                            playerBinder.play();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case R.id.preImg:
                    if (playerBinder != null) {
                        try {
                            playerBinder.previous();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case R.id.nextImg:
                    if (playerBinder != null) {
                        try {
                            playerBinder.next();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }

        // Reads the collected state back from the DAO instead of assuming the action worked. For
        // example, if collected is still true after a delete, the failure toast shows. The list is
        // reloaded only when the action succeeded.
        private void onCollectChanged(boolean isUnCollect) {
            collected = CollectedNewsDao.getInstance(activity).isNewsCollected(currentCategoryId, currentNewsId);
            updateCollectButton();
            if (isUnCollect) {
                if (collected) {
                    showShortToast(getString(R.string.un_collect_fail));
                } else {
                    showShortToast(getString(R.string.un_collect_success));
                    loadNewsList();
                }
            } else {
                if (collected) {
                    showShortToast(getString(R.string.collect_success));
                    loadNewsList();
                } else {
                    showShortToast(getString(R.string.collect_fail));
                }
            }
        }
    };

    /**
     * onPlayError, onNewsNotFound and onFinish all apply the same reset: zero progress, not
     * playing, both ids -1, no item, and not collected.
     */
    private ICallback.Stub playerListener = new ICallback.Stub() {
        @Override
        public void onPlayError(int what, int extra) {
            totalDuration = 0;
            playPosition = 0;
            updateProgress();
            playing = false;
            updatePlayButton();
            currentCategoryId = -1;
            currentNewsId = -1;
            currentItem = null;
            updateSelection();
            collected = false;
            updateCollectButton();
            showShortToast(getString(R.string.play_error));
        }

        @Override
        public void onNewsNotFound(int categoryId, int newsId) {
            totalDuration = 0;
            playPosition = 0;
            updateProgress();
            playing = false;
            updatePlayButton();
            currentCategoryId = -1;
            currentNewsId = -1;
            currentItem = null;
            updateSelection();
            collected = false;
            updateCollectButton();
        }

        @Override
        public void onPlayProgress(NewsItem newsItem, int position, int duration) {
            totalDuration = duration;
            playPosition = position;
            updateProgress();

            // the first progress report after binding shows the news already playing
            if (firstLoad) {
                firstLoad = false;
                playing = true;
                updatePlayButton();
                currentItem = newsItem;
                currentCategoryId = newsItem.getCategoryId();
                currentNewsId = newsItem.getItemId();
                updateSelection();

                collected = CollectedNewsDao.getInstance(activity).isNewsCollected(currentCategoryId, currentNewsId);
                updateCollectButton();
            }
        }

        @Override
        public void onNewsReceived(NewsItem newsItem) {
            playing = true;
            updatePlayButton();
            currentItem = newsItem;
            currentCategoryId = newsItem.getCategoryId();
            currentNewsId = newsItem.getItemId();
            updateSelection();

            collected = CollectedNewsDao.getInstance(activity).isNewsCollected(currentCategoryId, currentNewsId);
            updateCollectButton();
        }

        @Override
        public void onFinish() {
            totalDuration = 0;
            playPosition = 0;
            updateProgress();
            playing = false;
            updatePlayButton();
            currentCategoryId = -1;
            currentNewsId = -1;
            currentItem = null;
            updateSelection();
            collected = false;
            updateCollectButton();
        }

        @Override
        public void onNetworkUnavailable() {
            showShortToast(getString(R.string.network_error));
        }

        @Override
        public void onPaused(int position, int duration) {
            playing = false;
            updatePlayButton();
        }
    };

    private void initViews() {
        listView = (ListView) this.findViewById(R.id.mListView);
        curTimeView = (TextView) this.findViewById(R.id.curTimeText);
        sumTimeView = (TextView) this.findViewById(R.id.sumTimeText);
        seekBar = (SeekBar) this.findViewById(R.id.seekBar);
        preButton = (ImageView) this.findViewById(R.id.preImg);
        pauseButton = (ImageView) this.findViewById(R.id.pauseOrStartImg);
        nextButton = (ImageView) this.findViewById(R.id.nextImg);
        collectButton = (ImageView) this.findViewById(R.id.collectImg);
        preButton.setOnClickListener(clickListener);
        pauseButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        collectButton.setOnClickListener(clickListener);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (playerBinder != null) {
                        try {
                            playerBinder.seekTo(progress);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // newsList is handed to the adapter once and afterwards refilled in place by loadNewsList,
        // so the adapter always sees the same list object.
        newsList = new ArrayList<>();
        adapter = new PlayListAdapter(activity);
        adapter.setItems(newsList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isClickBusy()) {
                    // The cast holds because loadNewsList fills newsList only from the DAO's
                    // NewsItem list.
                    NewsItem clickedItem = (NewsItem) newsList.get(position);
                    if (playerBinder != null) {
                        try {
                            // The ids and highlight are set before asking the service to play, so
                            // the tapped row is marked at once.
                            currentCategoryId = clickedItem.getCategoryId();
                            currentNewsId = clickedItem.getItemId();
                            updateSelection();
                            playerBinder.playCollectedNews(clickedItem.getCategoryId(), clickedItem.getItemId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Binding starts before the list loads, and the service callbacks fill in the current item
        // later.
        bindPlayerService();
        loadNewsList();
    }

    private void updateSelection() {
        if (adapter != null) {
            adapter.setSelectedChannelId(currentCategoryId);
            adapter.setSelectedItemId(currentNewsId);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A null result from the DAO leaves the old list on screen, while an empty result clears it.
     * The current ids are applied again so the highlight survives the reload.
     */
    final void loadNewsList() {
        List<NewsItem> news = CollectedNewsDao.getInstance(activity).getCollectedNews();
        if (news != null) {
            newsList.clear();
            newsList.addAll(news);
            adapter.setSelectedChannelId(currentCategoryId);
            adapter.setSelectedItemId(currentNewsId);
            adapter.notifyDataSetChanged();
        }
    }

    private void bindPlayerService() {
        Intent intent = new Intent();
        intent.setClass(activity, MyService.class);
        // The result of bindService is kept so onDestroy unbinds only a binding that was actually
        // made.
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // a click within 700 ms of the last accepted one is ignored
    private boolean isClickBusy() {
        long clickTime = System.currentTimeMillis();
        // For example, with taps at 1000 ms and 1500 ms, the second is busy (500 < 700) and does
        // not move lastClickTime. A third tap at 1750 ms is still measured from 1000 and passes
        // (750).
        boolean busy = clickTime - lastClickTime < 700;
        LogUtil.logError("isNewsClickBusy():" + (clickTime - lastClickTime));
        if (!busy) {
            lastClickTime = clickTime;
        }
        return busy;
    }

    private void updateProgress() {
        // A report whose position exceeds the duration is dropped entirely.
        if (playPosition <= totalDuration) {
            sumTimeView.setText(DeviceUtil.formatDuration(totalDuration));
            curTimeView.setText(DeviceUtil.formatDuration(playPosition));
            if (totalDuration == 0) {
                seekBar.setProgress(0);
            } else {
                // The bar works in percent: position 30000 of duration 120000 gives 25.
                // Multiplying first avoids the integer division collapsing to 0. A user drag sends
                // this same percent value to seekTo.
                seekBar.setProgress(playPosition * 100 / totalDuration);
            }
        }
    }

    private void updatePlayButton() {
        if (playing) {
            pauseButton.setImageResource(R.drawable.news_pause_selector);
        } else {
            pauseButton.setImageResource(R.drawable.news_play_selector);
        }
    }

    final void updateCollectButton() {
        // Shows the uncollected icon whenever no item is current, whatever collected says.
        if (currentCategoryId < 0 || currentNewsId < 0 || !collected) {
            collectButton.setImageResource(R.drawable.news_uncollect_selector);
        } else {
            collectButton.setImageResource(R.drawable.news_collected_selector);
        }
    }

    @Override
    protected void bindCommonViews() {
        super.bindCommonViews();
        backImg.setOnClickListener(clickListener);
        titleText.setText(R.string.collect_news_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_collect_newslist);
        initViews();
        bindCommonViews();
    }

    @Override
    protected void onDestroy() {
        // The callback is unregistered before unbinding, while the binder can still take calls.
        if (playerBinder != null) {
            try {
                playerBinder.unregisterCallback(playerListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (serviceBound) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }
}
