/*
 * Drives playback from the first channel's list through MyService and Robolectric's MediaPlayer
 * shadow, where each file lasts 60 seconds unless a test replaces the provider. tapRow starts the
 * main screen and taps a row. shownIcon, markedRow and shownTime then read the controls and the
 * list. Every check that depends on playback waits, since the player reaches its states on the
 * looper's clock.
 */
package com.obvenia.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PlayerTest extends AppTestBase {
    private static final String VOICE_101 = "https://cloud.newsapp.example:8443/news/audio/101.mp3";

    private MainActivity main;
    private ListView list;

    /**
     * row is a list position, so 1 is the first news item and 0 the header.
     */
    private void tapRow(int row) throws Exception {
        main = startMain();
        list = waitForRows(main, 0, 12);
        list.performItemClick(list.getChildAt(row), row, row);
    }

    private int shownIcon() {
        return icon(main, R.id.pauseOrStartImg);
    }

    /** The row of the news item that the list marks as playing, or -1. */
    private int markedRow() {
        int green = main.getResources().getColor(R.color.green_08d084);
        for (int i = 1; i < list.getCount(); i++) {
            // Each row is built anew from the adapter, so rows scrolled out of view are checked
            // too; the loop starts at 1 to skip the header, and the first green title found is
            // returned.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.nameText)).getCurrentTextColor() == green) {
                return i;
            }
        }
        return -1;
    }

    private String shownTime() {
        return ((TextView) main.findViewById(R.id.curTimeText)).getText().toString();
    }

    @Test
    public void aTappedRowPlaysAndTheControlsAndTheListShowIt() throws Exception {
        tapRow(2);
        waitUntil(() -> shownIcon() == R.drawable.news_pause_selector);
        assertEquals(2, markedRow());
        // About two seconds of looper time after the 200 ms preparation.
        waitUntil(() -> shownTime().equals("00:02"));
    }

    @Test
    public void playPauseNextPreviousAndSeek() throws Exception {
        tapRow(1);
        waitUntil(() -> shownIcon() == R.drawable.news_pause_selector);
        main.findViewById(R.id.pauseOrStartImg).performClick();
        // Pausing changes the icon at once, while resuming is awaited.
        assertEquals(R.drawable.news_play_selector, shownIcon());
        main.findViewById(R.id.pauseOrStartImg).performClick();
        waitUntil(() -> shownIcon() == R.drawable.news_pause_selector);

        main.findViewById(R.id.preImg).performClick();
        // Previous on the first item stays on row 1.
        assertEquals(1, markedRow());
        main.findViewById(R.id.nextImg).performClick();
        waitUntil(() -> markedRow() == 2);
        main.findViewById(R.id.preImg).performClick();
        waitUntil(() -> markedRow() == 1);

        SeekBar seekBar = main.findViewById(R.id.seekBar);
        // Calls the listener as a user drag would; the test expects progress 50 to land at half of
        // the 60-second file, so the shown time starts with 00:3.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
        waitUntil(() -> shownTime().startsWith("00:3"));
    }

    @Test
    public void nextReachesNewsLoadedAfterPlayingStartedAndARefreshKeepsPlaying() throws Exception {
        tapRow(1);
        waitUntil(() -> shownIcon() == R.drawable.news_pause_selector);
        list.setSelection(12);
        waitForRows(main, 0, 15);
        // Fourteen steps from row 1 end on row 15, the last row of the second page, so next must
        // reach items loaded after playback began.
        for (int i = 0; i < 14; i++) {
            main.findViewById(R.id.nextImg).performClick();
        }
        waitUntil(() -> markedRow() == 15);

        // A refresh drops that page from the list; the item plays on.
        pullDown(list);
        waitForRows(main, 0, 12);
        // The time is read after the refresh and must still change, showing that playback went on.
        String time = shownTime();
        waitUntil(() -> !shownTime().equals(time));
    }

    @Test
    public void theEndOfAnItemResetsTheControls() throws Exception {
        tapRow(1);
        waitUntil(() -> shownIcon() == R.drawable.news_pause_selector);
        SeekBar seekBar = main.findViewById(R.id.seekBar);
        // Progress 99 puts playback within a second of the end, so completion arrives soon after.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 99, true);
        waitUntil(() -> shownIcon() == R.drawable.news_play_selector);
        // Completion resets the time to 00:00 and unmarks the row.
        assertEquals("00:00", shownTime());
        assertEquals(-1, markedRow());
    }

    @Test
    public void aPlayerErrorShowsPlayError() throws Exception {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 200);
        // The failing file reports an error 1000 ms into playback, while every other file plays
        // normally.
        failing.scheduleErrorAtOffset(1000, 1, -1004);
        // Only the data source for VOICE_101 fails, and row 1's item plays that file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(VOICE_101))
                ? failing : new ShadowMediaPlayer.MediaInfo(60000, 200));
        tapRow(1);
        waitUntil(() -> main.getString(R.string.play_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.news_play_selector, shownIcon());
        assertEquals(-1, markedRow());
    }

    @Test
    public void withoutANetworkTheAudioIsNotFetched() throws Exception {
        main = startMain();
        list = waitForRows(main, 0, 12);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, tapping a row shows the network error and playback never starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitUntil(() -> main.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.news_play_selector, shownIcon());
    }
}
