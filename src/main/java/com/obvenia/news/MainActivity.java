/*
 * Main screen that shows one NewsListFragment per news channel in a ViewPager under a scrolling
 * tab strip, and player controls tied to MyService. initViews wires the controls, starts and binds
 * the service, and schedules a channel load that retries until channels exist, then builds the
 * pages. When the service connects, mCallback is registered and its events update the shared cur*
 * fields, playFlag and curProgram, which drive the time labels, seek bar, play button and collect
 * icon. Control clicks call the IService binder. onDestroy cancels the pending load, unregisters
 * the callback, unbinds and broadcasts the teardown.
 */
package com.obvenia.news;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvenia.news.custom.CustomHorizontalScrollView;
import com.obvenia.news.db.CollectedNewsDao;
import com.obvenia.news.main.play.adapter.PlayPagerAdapter;
import com.obvenia.news.main.play.model.NewsChannel;
import com.obvenia.news.main.play.view.NewsListFragment;
import com.obvenia.news.main.play.view.UserSettingsActivity;
import com.obvenia.news.service.IService;
import com.obvenia.news.service.MyService;
import com.obvenia.news.service.NewsItem;
import com.obvenia.news.service.ICallback;
import com.obvenia.news.system.MyApplication;
import com.obvenia.news.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    public ViewPager viewPager;
    private CustomHorizontalScrollView topScrollView;
    private TextView curTimeText;
    private TextView sumTimeText;
    private ImageView preImg;
    private ImageView pauseOrStartImg;
    private ImageView nextImg;
    private ImageView collectImg;
    private ImageView setImg;
    private SeekBar seekBar;
    private ArrayList<Fragment> fList;
    /**
     * Equals the number of channel names and the number of pages built in setListView.
     */
    private int pageCount = 0;
    private List<NewsChannel> list;
    private IService playerBinder;
    private String[] topNames;
    private boolean playFlag = false;
    /**节目是否已收藏*/
    private boolean curProIsCollect = false;
    /**当前播放节目的总时长*/
    private int curProSumTime = 0;
    /**
     * Playback position as last reported by onPlayProgress, in the same units as curProSumTime.
     */
    private int curProCurTime = 0;
    /**当前播放节目的栏目id*/
    private int curProColumnId = 0;
    /**当前播放节目的id*/
    private int curProId = 0;
    /**
     * Item last reported by the service; saveNews needs it, and it is null after a reset so the
     * collect click does nothing.
     */
    private NewsItem curProgram;
    private Handler getDataHandler = new Handler();
    /**
     * Reusing this one runnable lets removeCallbacks cancel a pending load before a new one is
     * posted.
     */
    private Runnable getDataRunnable = new Runnable() {
        public void run() {
            getChannelListFromLocal();
        }
    };
    /**
     * Set in initViews and cleared in onDestroy.
     */
    public static MainActivity mainInstance = null;
    /**
     * Holds the result of the most recent bindService call; unbindService runs only when it is
     * true.
     */
    private boolean bindSuccess = false;
    /**是否是初次获取到当前节目信息*/
    private boolean isFirstGetProInfo = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Cancelling first stops a queued load from touching views after the activity is gone.
        getDataHandler.removeCallbacks(getDataRunnable);
        if (playerBinder != null) {
            try {
            	// Unregistering before unbinding stops the service from calling into this activity
            	// afterwards.
            	playerBinder.unregisterCallback(mCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(bindSuccess) {
            unbindService(conn);
        }
        mainInstance = null;
        MyApplication.getInstance().sendMainActivityDestroyBroadcast();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Rebinds the tab strip after a configuration change, but only once channels have loaded
        // and list is non-null.
        if (list != null && list.size() >= 0) {
            topScrollView.bindViewPager(viewPager, topNames);
        }
        super.onConfigurationChanged(config);
    }

    private void initViews() {
        mainInstance = this;
        curTimeText = (TextView) findViewById(R.id.curTimeText);
        sumTimeText = (TextView) findViewById(R.id.sumTimeText);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        preImg = (ImageView) findViewById(R.id.preImg);
        pauseOrStartImg = (ImageView) findViewById(R.id.pauseOrStartImg);
        nextImg = (ImageView) findViewById(R.id.nextImg);
        collectImg = (ImageView) findViewById(R.id.collectImg);
        setImg = (ImageView) findViewById(R.id.setImg);
        preImg.setOnClickListener(controlClickListener);
        pauseOrStartImg.setOnClickListener(controlClickListener);
        nextImg.setOnClickListener(controlClickListener);
        collectImg.setOnClickListener(controlClickListener);
        setImg.setOnClickListener(controlClickListener);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	// setProgress calls from updateConLayout arrive with fromUser false, so only drags
            	// seek; the raw bar progress is passed to seekTo.
            	if (fromUser && playerBinder != null) {
            		try {
            			playerBinder.seekTo(progress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            	}
            }
        });
        topScrollView = (CustomHorizontalScrollView) findViewById(R.id.topLayout);
        viewPager = (ViewPager) findViewById(R.id.mViewPager);
        fList = new ArrayList<Fragment>();
        // The adapter starts over an empty fList; setListView adds the fragments later and calls
        // notifyDataSetChanged.
        viewPager.setAdapter(new PlayPagerAdapter(getSupportFragmentManager(), fList));
        // The service is started as well as bound, so it is not tied only to this activity's
        // binding; both intents carry startAfterKilled false.
        startPlayerService();
        bindPlayerService();
        // The first load attempt runs 800 ms after the views are set up.
        getAndShowData(800L);
    }

    /** Schedules loading the channel list after the given delay, replacing any pending attempt. */
    private void getAndShowData(long delay) {
        getDataHandler.removeCallbacks(getDataRunnable);
        getDataHandler.postDelayed(getDataRunnable, delay);
    }

    private void getChannelListFromLocal() {
        list = NewsChannel.loadChannels();
        // No channels yet: retry every 1500 ms until a non-empty list appears or the screen is
        // destroyed; there is no retry limit.
        if (list == null || list.size() == 0) {
            getAndShowData(1500L);
            return;
        }
        // setListView reads list.get(i) for each name index, so list must have at least as many
        // entries as topNames.
        topNames = NewsChannel.loadChannelNames();
        setTopColumnsAndListView();
    }

    private void setTopColumnsAndListView() {
        if (topNames != null && topNames.length > 0) {
            pageCount = topNames.length;
            setListView();
            topScrollView.bindViewPager(viewPager, topNames);
            // Binds again once the pages exist, overwriting bindSuccess with the new result.
            bindPlayerService();
        }
    }

    private void bindPlayerService() {
        Intent bindIntent = new Intent();
        bindIntent.setClass(activity, MyService.class);
        bindIntent.putExtra("startAfterKilled", false);
        bindSuccess = bindService(bindIntent, conn, Context.BIND_AUTO_CREATE);
    }

    private void startPlayerService() {
        Intent startIntent = new Intent();
        startIntent.setClass(activity, MyService.class);
        startIntent.putExtra("startAfterKilled", false);
        startService(startIntent);
    }

    private void setListView() {
        // A limit of pageCount - 1 keeps every page alive once created; with 5 channels the limit
        // is 4.
        viewPager.setOffscreenPageLimit(pageCount - 1);
        for (int i = 0; i < pageCount; i++) {
            NewsListFragment fragment = new NewsListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("pageIndex", i);
            // Each fragment gets its page index and the channel id of the list entry at the same
            // position.
            bundle.putInt("categoryId", list.get(i).getChannelId());
            fragment.setArguments(bundle);
            fList.add(fragment);
        }
        viewPager.getAdapter().notifyDataSetChanged();
    }

    private void updateConLayout() {
        // Reports whose position exceeds the total are ignored and leave the display unchanged.
        if (curProCurTime <= curProSumTime) {
            sumTimeText.setText(DeviceUtil.formatDuration(curProSumTime));
            curTimeText.setText(DeviceUtil.formatDuration(curProCurTime));
            if (curProSumTime == 0) {
                // A zero total skips the division and shows an empty bar.
                seekBar.setProgress(0);
            } else {
                // Progress is an integer percentage, e.g. position 30 of a total of 120 gives 30 *
                // 100 / 120 = 25.
                seekBar.setProgress(curProCurTime * 100 / curProSumTime);
            }
        }
    }
    
    private void updatePlayView() {
    	if (playFlag) {
    		pauseOrStartImg.setImageResource(R.drawable.news_pause_selector);
    	} else {
    		pauseOrStartImg.setImageResource(R.drawable.news_play_selector);
    	}
    }
    
    private void updateCollectView() {
    	// The reset handlers set both ids to -1, which always shows the uncollected icon.
    	if (curProId >= 0 && curProColumnId >= 0 && curProIsCollect) {
    		collectImg.setImageResource(R.drawable.news_collected_selector);
    	} else {
    		collectImg.setImageResource(R.drawable.news_uncollect_selector);
    	}
    }

    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.preImg:
                if(playerBinder != null) {
                    try {
                        playerBinder.previous();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.pauseOrStartImg:
                if(playerBinder != null) {
                    try {
                        playerBinder.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.nextImg:
                if(playerBinder != null) {
                    try {
                        playerBinder.next();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.collectImg:
            	// After a reset the ids are -1 and curProgram is null, so the click is ignored.
            	if(curProId < 0 || curProColumnId < 0 || curProgram == null) {
            		return;
            	}
            	// True means this click tries to remove the item; false means it tries to save it.
            	boolean updatedStatus = false;
            	if (curProIsCollect) {
            		updatedStatus = true;
            		CollectedNewsDao.getInstance(activity).deleteNews(curProColumnId, curProId);
	                 } else {
	                 CollectedNewsDao.getInstance(activity).saveNews(curProgram);
	                 }
            	// State is reread from the DAO so the icon and toast reflect what was actually
            	// stored: removing and still collected shows un_collect_fail, saving and not
            	// collected shows collect_fail.
            	curProIsCollect = CollectedNewsDao.getInstance(activity).isNewsCollected(curProColumnId, curProId);
            	updateCollectView();
            	if(updatedStatus) {
            		if(curProIsCollect) {
            			showShortToast(getString(R.string.un_collect_fail));
            		} else {
            			showShortToast(getString(R.string.un_collect_success));
            		}
            	} else {
            		if(curProIsCollect) {
            			showShortToast(getString(R.string.collect_success));
            		} else {
            			showShortToast(getString(R.string.collect_fail));
            		}
            	}
            	break;
            case R.id.setImg:
                Intent it = new Intent();
                it.setClass(activity, UserSettingsActivity.class);
                activity.startActivity(it);
                break;
            }
        }
    };

    private ServiceConnection conn = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            playerBinder = null;
        }
        public void onServiceConnected(ComponentName name, IBinder service) {
        	// The binder handed back by MyService is cast to IService.
        	playerBinder = (IService) service;
            if (playerBinder != null) {
                try {
                    playerBinder.registerCallback(mCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    
    /**
     * Service events that update the shared playback fields and then refresh the matching views.
     */
    private ICallback mCallback = new ICallback() {
        @Override
        public void onPaused(int position, int duration) {
            playFlag = false;
            updatePlayView();
        }

        @Override
        public void onFinish() {
            // Clears time, play state and current item, so the bar empties and the collect button
            // is disabled.
            curProSumTime = 0;
            curProCurTime = 0;
            updateConLayout();
            playFlag = false;
            updatePlayView();

            // Negative ids make the collect click and updateCollectView treat nothing as playing.
            curProId = -1;
            curProColumnId = -1;
            curProgram = null;
            curProIsCollect = false;
            updateCollectView();
        }

        @Override
        public void onNetworkUnavailable() {
            showShortToast(getString(R.string.network_error));
        }

        @Override
        public void onNewsNotFound(int categoryId, int newsId) {
            // Handles a missing item the same way as onFinish.
            curProSumTime = 0;
            curProCurTime = 0;
            updateConLayout();
            playFlag = false;
            updatePlayView();

            curProId = -1;
            curProColumnId = -1;
            curProgram = null;
            curProIsCollect = false;
            updateCollectView();
        }

        @Override
        public void onPlayError(int what, int extra) {
            // Same reset as onFinish, followed by an error toast.
            curProSumTime = 0;
            curProCurTime = 0;
            updateConLayout();
            playFlag = false;
            updatePlayView();

            curProId = -1;
            curProColumnId = -1;
            curProgram = null;
            curProIsCollect = false;
            updateCollectView();

            showShortToast(getString(R.string.play_error));
        }

		@Override
		public void onNewsReceived(NewsItem item) {
			// A newly received item is treated as playing right away.
			playFlag = true;
            updatePlayView();
            curProId = item.getItemId();
            curProColumnId = item.getCategoryId();
            curProgram = item;
            // Looks up whether this category and item pair is already stored, so the icon matches
            // before any click.
            curProIsCollect = CollectedNewsDao.getInstance(activity).isNewsCollected(curProColumnId, curProId);
            updateCollectView();
		}

		@Override
		public void onPlayProgress(NewsItem curItem, int cur, int duration) {
			curProSumTime = duration;
            curProCurTime = cur;
            updateConLayout();
            // Only the first progress report fills in the item and collect state; the flag is
            // never reset, so later items come through onNewsReceived.
            if (isFirstGetProInfo) {
            	isFirstGetProInfo = false;
            	playFlag = true;
                updatePlayView();
                curProId = curItem.getItemId();
                curProColumnId = curItem.getCategoryId();
                curProgram = curItem;
                curProIsCollect = CollectedNewsDao.getInstance(activity).isNewsCollected(curProColumnId, curProId);
                updateCollectView();
            }
		}
    };
}
