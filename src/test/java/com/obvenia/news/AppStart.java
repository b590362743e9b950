/*
 * Robolectric test that starts the service, takes MainActivity through its full lifecycle and
 * waits until the pager has channel pages and the first page's list has news rows. It then prints
 * serverOutput and the text of every visible TextView, and draws the window into a PNG under
 * target.
 */
package com.obvenia.news;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obvenia.news.main.play.adapter.PlayPagerAdapter;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as its host would, under Robolectric with the server stand-in up
 * (MyApplication, then the launcher MainActivity with MyService), until the channel tabs and the
 * first channel's news are shown; prints what the screen shows and saves it to target/app-start.png.
 * Run with: mvn -B test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The pager has pages only once the channel list has arrived and been applied.
        waitUntil(() -> main.viewPager.getAdapter().getCount() > 0);
        waitUntil(() -> {
            View page = ((PlayPagerAdapter) main.viewPager.getAdapter()).getItem(0).getView();
            // More than 1, because row 0 of a RefreshListView is its header, so a count of 1 means
            // no news yet.
            return page != null && ((ListView) page.findViewById(R.id.mListView)).getCount() > 1;
        });
        View screen = main.getWindow().getDecorView();
        System.out.println(serverOutput);
        System.out.println("The screen shows:");
        print(screen);
        // The bitmap matches the window's size, and the native graphics mode makes the drawing
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/app-start.png");
    }

    private static void print(View view) {
        // Skips hidden views and views wholly off screen, together with their children, so only
        // text actually shown is printed.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty TextViews print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
