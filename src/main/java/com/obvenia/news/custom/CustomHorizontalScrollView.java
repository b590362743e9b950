/*
 * Keeps a row of text tabs inside a horizontal scroller in step with a ViewPager, in both
 * directions. bindViewPager fills the row and makes each tab's click call setCurrentItem. The
 * pager's page-selected event comes back through pageChangeListener to markTab, which colours the
 * tabs and centres the chosen one. Tab i always stands for page i, so the names must be given in
 * page order. Tab and page events reach this view only after bindViewPager has been called.
 */
package com.obvenia.news.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvenia.news.R;

/**
 * One tab per channel above a ViewPager: tapping a tab shows its page, and the tab of the shown
 * page is marked and scrolled into view.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {
    /**
     * The scroller's only child; its children are the tabs in page order, so markTab can find a
     * tab by page position.
     */
    private final LinearLayout tabLayout;
    private ViewPager viewPager;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            markTab(position);
        }
    };

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabLayout = new LinearLayout(context);
        addView(tabLayout);
    }

    /** Lays out one tab per name; a later call replaces the tabs. */
    public void bindViewPager(ViewPager pager, String[] names) {
        // Unhooks the earlier pager, so that after a rebind it no longer recolours these tabs.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabLayout.removeAllViews();
        // 12 dp in pixels; at density 2.0 that is 24 px on every side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < names.length; i++) {
            // A final copy, so each click listener keeps its own page number.
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(names[i]);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            tabLayout.addView(tab);
        }
        // Marks the page that is already showing, since no page-selected event comes for it.
        markTab(viewPager.getCurrentItem());
    }

    private void markTab(int position) {
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            // A position past the last tab leaves every tab white, and the scroll below is skipped
            // because getChildAt then returns null.
            int color = i == position ? R.color.green_08d084 : R.color.white_ffffff;
            ((TextView) tabLayout.getChildAt(i)).setTextColor(getResources().getColor(color));
        }
        final View tab = tabLayout.getChildAt(position);
        if (tab != null) {
            // Posted so that it runs after layout, when getLeft and getWidth are known. The scroll
            // puts the tab's centre at the view's centre: a tab at left 300 and 100 wide, in a
            // view 400 wide, gives 300 - 150 = 150.
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
    }
}
