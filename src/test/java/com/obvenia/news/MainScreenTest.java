/*
 * Checks the main screen. Startup fetches a device id and the channel list, then builds one tab
 * and page per channel. Tabs switch pages and colours, and the list loads further pages and
 * refreshes. A stale token is cleared and login opened, an unknown device id is replaced, and a
 * screen destroyed early never fills its pager. The counts 12, 4 and 15 are the rows the server
 * returns for those channels and pages.
 */
package com.obvenia.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvenia.news.main.play.view.LoginActivity;
import com.obvenia.news.prefs.AppPreferences;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends AppTestBase {

    /**
     * The scroll view's only child is a LinearLayout holding one TextView per channel, in tab
     * order.
     */
    private static TextView tab(MainActivity main, int index) {
        HorizontalScrollView bar = main.findViewById(R.id.topLayout);
        return (TextView) ((LinearLayout) bar.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void startFetchesDeviceAndChannelsThenShowsTabsAndFirstPage() throws Exception {
        MainActivity main = startMain();
        assertTrue(AppPreferences.getDeviceId() > 0);
        assertTrue(AppPreferences.getCategoryListJson().contains("Business"));
        assertEquals("Headlines", tab(main, 0).getText().toString());
        ListView list = waitForRows(main, 0, 12);
        // Position 1 is the first news row below the header.
        assertEquals("City opens new metro line", ((TextView) list.getChildAt(1).findViewById(R.id.nameText)).getText().toString());
    }

    @Test
    public void tappingATabShowsThatChannel() throws Exception {
        MainActivity main = startMain();
        waitForRows(main, 0, 12);
        tab(main, 1).performClick();
        // The pager moves at once on click, while the page's rows arrive later.
        assertEquals(1, main.viewPager.getCurrentItem());
        waitForRows(main, 1, 4);
        // The selected tab turns green and the others white.
        assertEquals(main.getResources().getColor(R.color.green_08d084), tab(main, 1).getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.white_ffffff), tab(main, 0).getCurrentTextColor());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndPullingDownReloadsTheFirst() throws Exception {
        MainActivity main = startMain();
        ListView list = waitForRows(main, 0, 12);
        // Selecting position 12, the last news row, reaches the end of the list and asks for the
        // next page; 15 rows means three more arrived.
        list.setSelection(12);
        waitForRows(main, 0, 15);

        pullDown(list);
        // While the reload runs, the header at position 0 shows the refreshing text; it goes back
        // to pull_to_refresh once the first page is back at 12 rows.
        assertEquals(main.getString(R.string.refreshing), ((TextView) list.getChildAt(0)).getText().toString());
        waitForRows(main, 0, 12);
        assertEquals(main.getString(R.string.pull_to_refresh), ((TextView) list.getChildAt(0)).getText().toString());
    }

    @Test
    public void anExpiredTokenIsDroppedTheListStillLoadsAndLoginOpens() throws Exception {
        AppPreferences.setCurrentUser("13800000001");
        AppPreferences.setUserPassword("secret1");
        AppPreferences.setUserToken("token-of-an-earlier-session");
        MainActivity main = startMain();
        waitForRows(main, 0, 12);
        // The server refuses the saved token, so it is cleared to an empty string while the news
        // still load, and the login screen is started.
        assertEquals("", AppPreferences.getUserToken());
        Intent login = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void aDeviceIdTheServerDoesNotKnowIsFetchedAgain() throws Exception {
        // An id the server does not know makes the service fetch a new one, which the server gives
        // as 1.
        AppPreferences.setDeviceId(99);
        startMain();
        waitUntil(() -> AppPreferences.getDeviceId() == 1);
    }

    @Test
    public void aScreenClosedBeforeTheChannelsArriveStopsWaitingForThem() throws Exception {
        // Created and destroyed before the service starts, so the channel list arrives only after
        // the screen is gone.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup().destroy();
        startService();
        waitUntil(() -> AppPreferences.getCategoryListJson().contains("Business"));
        // Three seconds of looper time lets any delayed work for the destroyed screen run; the
        // pager must still have no pages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, closed.get().viewPager.getAdapter().getCount());
    }
}
