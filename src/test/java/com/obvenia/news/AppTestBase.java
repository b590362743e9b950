/*
 * Base class for every Robolectric test of the app. Before each test it clears the app's static
 * singletons, starts a StandInServer on the stubs/server directory with its log captured in
 * serverOutput, and makes every media file report a fixed duration; after each test it stops the
 * server. Subclasses call startService or startMain before opening any screen that needs
 * MyService. They then drive the UI and poll with waitUntil, which advances the main looper's
 * clock until a condition holds. newsList and waitForRows assume each channel page's list has one
 * header row above its news rows.
 */
package com.obvenia.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvenia.news.main.play.adapter.PlayPagerAdapter;

import com.obvenia.news.service.MyService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

/**
 * Runs each test against a fresh server stand-in, and does the host's part: it starts MyService and
 * hands its binder to the screens that bind to it, and says how long each audio file plays.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Collects everything the server prints, through an auto-flushing PrintStream, so tests can
     * search it with toString(); JUnit builds a new instance per test, so each test starts with an
     * empty log.
     */
    protected final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
    protected StandInServer server;
    /**
     * Set only by startService; stays null in tests that never start the service.
     */
    protected ServiceController<MyService> service;

    @Before
    public void setUpHost() throws Exception {
        // The app keeps these in static fields, which would outlive the test's application.
        clearStatic("com.obvenia.news.prefs.AppPreferences", "prefs");
        clearStatic("com.obvenia.news.db.CollectedNewsDao", "sInstance");
        clearStatic("com.obvenia.news.db.DatabaseManager", "instance");
        clearStatic("com.obvenia.news.network.RequestManager", "instance");
        // The directory is resolved against the working directory, so tests must run from the
        // module root; the server's log goes into serverOutput.
        server = new StandInServer(new File("stubs/server"), new PrintStream(serverOutput, true));
        server.start();
        // Robolectric's MediaPlayer shadow asks this provider about every data source; each one
        // reports a 60000 ms duration and a 200 ms preparation delay, which the player tests rely
        // on for shown times such as 00:02. A test may replace the provider after this has run.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 200));
    }

    @After
    public void tearDownHost() {
        server.stop();
    }

    /** Starts MyService and lets bindService reach it. */
    protected MyService startService() {
        // create() then startCommand with flags 0 and start id 1 takes the service through
        // onCreate and onStartCommand, as a started service would go.
        service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not route bindService to a service on its own; this registers the
        // binder from onBind so every later bindService for MyService gets it. It must run before
        // any screen binds, which is why startMain calls it first.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class),
                service.get().onBind(null));
        return service.get();
    }

    /** Starts the launcher screen with MyService, and waits until the channel tabs are there. */
    protected MainActivity startMain() throws Exception {
        startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The count reaches 3 only after the channel list has come back from the server and the
        // pager adapter has been filled with one page per channel.
        waitUntil(() -> main.viewPager.getAdapter().getCount() == 3);
        return main;
    }

    /** The news list of a channel page, once that page has its view. */
    protected static ListView newsList(MainActivity main, int page) {
        // getItem gives the page's fragment, whose view stays null until the pager has created it,
        // so callers must handle null.
        View view = ((PlayPagerAdapter) main.viewPager.getAdapter()).getItem(page).getView();
        return view == null ? null : (ListView) view.findViewById(R.id.mListView);
    }

    /** Waits until a channel page shows rows news rows below its header. */
    protected static ListView waitForRows(MainActivity main, int page, int rows) throws Exception {
        // The +1 is the header row at position 0, so 12 news rows mean getCount() == 13. The list
        // is looked up again every round because the page view may not exist yet.
        waitUntil(() -> newsList(main, page) != null && newsList(main, page).getCount() == rows + 1);
        return newsList(main, page);
    }

    /** The drawable resource that an ImageView of the screen shows. */
    protected static int icon(Activity screen, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so tests can
        // compare it with R.drawable constants.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The next activity that the app started, or null. */
    protected static Intent nextStartedActivity() {
        // Robolectric removes the intent it returns, so each call gives the next one in start
        // order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Scrolls the list to its top, then pulls it down and lets go. */
    protected static void pullDown(ListView list) throws Exception {
        // Each round scrolls up 1000 pixels and lets waitUntil run the looper, until position 0 is
        // the first visible one, so the pull below starts with the header in view.
        waitUntil(() -> {
            list.scrollListBy(-1000);
            return list.getFirstVisiblePosition() == 0;
        });
        // Down at y 10, a move to y 400 after 100 ms, then up at y 400 after 200 ms: a 390-pixel
        // drag, with all three events sharing down time t.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /** Runs the main looper, moving the clock on a little each round, until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The 20-second limit is measured in real time, not looper time, because the server and
        // network calls run on other threads under the real clock.
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        // The condition is checked before any idling, so one that already holds returns at once
        // without moving the clock.
        while (!condition.call()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out");
            }
            // Moves the paused main looper's clock 50 ms and runs whatever falls due, such as
            // posted callbacks and delayed messages; the short real sleep then gives other threads
            // time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static void clearStatic(String className, String field) throws Exception {
        // Class.forName also initializes the class; a missing class or field throws here and fails
        // the setup of every test.
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
