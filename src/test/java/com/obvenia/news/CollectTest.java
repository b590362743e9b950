/*
 * Checks that collected news is kept per user. One user collects the first item while it plays,
 * and a second user then sees no collections. The first user then finds the item in the collected
 * list, plays it from there and removes it through a confirm dialog.
 */
package com.obvenia.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.obvenia.news.main.play.view.CollectNewsListActivity;
import com.obvenia.news.main.play.view.UserSettingsActivity;
import com.obvenia.news.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CollectTest extends AppTestBase {
    private static final String ANNA = "13800000001";
    private static final String BORIS = "13800000002";

    /**
     * Builds a fresh settings screen on each call so the count is read for whichever user is
     * current at that moment.
     */
    private static String collectedCount() {
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        return ((TextView) settings.findViewById(R.id.collectNumsText)).getText().toString();
    }

    @Test
    public void collectListAndUnCollectForOneUserAndNotAnother() throws Exception {
        AppPreferences.setCurrentUser(ANNA);
        MainActivity main = startMain();
        ListView news = waitForRows(main, 0, 12);
        // Position 1 is the first news row, since position 0 is the list header; the collect
        // button is pressed only once playback has started and the pause icon shows.
        news.performItemClick(news.getChildAt(1), 1, 1);
        waitUntil(() -> icon(main, R.id.pauseOrStartImg) == R.drawable.news_pause_selector);
        main.findViewById(R.id.collectImg).performClick();
        assertEquals(main.getString(R.string.collect_success), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.news_collected_selector, icon(main, R.id.collectImg));
        assertEquals("1", collectedCount());

        AppPreferences.setCurrentUser(BORIS);
        // Switching the current user alone changes what the count and the collected list show; the
        // service is not restarted.
        assertEquals("0", collectedCount());
        CollectNewsListActivity othersList = Robolectric.buildActivity(CollectNewsListActivity.class).setup().get();
        assertEquals(0, ((ListView) othersList.findViewById(R.id.mListView)).getCount());

        AppPreferences.setCurrentUser(ANNA);
        // Built only after switching back, so it loads the first user's collections.
        CollectNewsListActivity collected = Robolectric.buildActivity(CollectNewsListActivity.class).setup().get();
        ListView list = collected.findViewById(R.id.mListView);
        assertEquals(1, list.getCount());
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("City opens new metro line", ((TextView) list.getChildAt(0).findViewById(R.id.nameText)).getText().toString());
        // This list has no header, so the collected item sits at position 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitUntil(() -> icon(collected, R.id.collectImg) == R.drawable.news_collected_selector);

        collected.findViewById(R.id.collectImg).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's positive button so the toast, the emptied list and
        // the icon are updated before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(collected.getString(R.string.un_collect_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());
        assertEquals(R.drawable.news_uncollect_selector, icon(collected, R.id.collectImg));
    }
}
