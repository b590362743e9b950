package com.obvenia.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvenia.news.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestBase {

    @Test
    public void startFetchesDeviceAndChannelsThenShowsTabsAndFirstPage() throws Exception {
        startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> main.viewPager.getAdapter().getCount() == 3);
        assertTrue(AppPreferences.getDeviceId() > 0);
        LinearLayout tabs = (LinearLayout) ((HorizontalScrollView) main.findViewById(R.id.topLayout)).getChildAt(0);
        assertEquals("Headlines", ((TextView) tabs.getChildAt(0)).getText().toString());
        waitUntil(() -> {
            ListView list = main.viewPager.getChildAt(0).findViewById(R.id.mListView);
            return list.getAdapter().getCount() == 13;
        });
    }
}
