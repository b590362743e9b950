/*
 * A ListView with pull-down refresh at its top and load-more at its bottom. onTouchEvent follows a
 * drag that starts with the header in reach. It sets the header's top padding to half the finger's
 * travel and moves the state from IDLE through PULLING and RELEASE_TO_REFRESH to REFRESHING on
 * release. showState is the one place that sets state, padding and label together. onScroll
 * watches for the last row and calls the bottom listener. The screen must call refreshComplete
 * when its refresh ends, because REFRESHING blocks any further pull.
 */
package com.obvenia.news.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvenia.news.R;

/**
 * A list whose position 0 is a header row showing the refresh state. Pulling the list down past
 * its top and letting go asks for a refresh; reaching the last row asks for the next page.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface TopRefreshListener {
        void onRefresh();
    }

    public interface BottomRefreshListener {
        void onRefresh();
    }

    /**
     * States of a pull; the field state is changed only through showState.
     */
    private static final int IDLE = 0;
    private static final int PULLING = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;

    private final TextView headerView;
    /** How far, in pixels, the header must be pulled down before letting go refreshes. */
    private final int refreshDistance;
    private int state = IDLE;
    /**
     * The Y where the tracked pull began, or -1 when no pull is being tracked.
     */
    private float downY = -1;
    /**
     * Whether the last row was in view at the previous onScroll, so that each arrival at the
     * bottom asks only once.
     */
    private boolean lastRowShown = false;
    private TopRefreshListener topRefreshListener;
    private BottomRefreshListener bottomRefreshListener;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 60 dp; at density 3.0 that is 180 px of padding, which is 360 px of finger travel
        // because the pull is halved.
        refreshDistance = (int) (60 * getResources().getDisplayMetrics().density);
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setTextColor(getResources().getColor(R.color.white_ffffff));
        // Added as not selectable, so taps on it do nothing, but it still counts in getCount and
        // in list positions.
        addHeaderView(headerView, null, false);
        setOnScrollListener(this);
        showState(IDLE, 0);
    }

    public void setonTopRefreshListener(TopRefreshListener listener) {
        topRefreshListener = listener;
    }

    public void setonBottomRefreshListener(BottomRefreshListener listener) {
        bottomRefreshListener = listener;
    }

    /** Ends the shown refresh state. */
    public void refreshComplete() {
        showState(IDLE, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A pull can begin only while the header row, position 0, is in view.
                downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag that began further down starts being tracked once the list has scrolled
                // back to its top.
                if (downY < 0 && getFirstVisiblePosition() == 0) {
                    downY = event.getY();
                }
                // Halved, so the header moves half as far as the finger: 100 px of travel gives 50
                // px of padding.
                int pull = (int) (event.getY() - downY) / 2;
                // While refreshing, moves leave the header as it is; an upward drag (pull of 0 or
                // less) doesn't shrink it.
                if (downY >= 0 && state != REFRESHING && pull > 0) {
                    showState(pull > refreshDistance ? RELEASE_TO_REFRESH : PULLING, pull);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                // Only a release past refreshDistance starts a refresh; a shorter pull snaps back
                // to IDLE.
                if (state == RELEASE_TO_REFRESH) {
                    showState(REFRESHING, 0);
                    if (topRefreshListener != null) {
                        topRefreshListener.onRefresh();
                    }
                } else if (state == PULLING) {
                    showState(IDLE, 0);
                }
                break;
        }
        // The event is always passed on, so the list still scrolls under the finger.
        return super.onTouchEvent(event);
    }

    private void showState(int newState, int pull) {
        state = newState;
        // The top padding pushes the header's label down, which is what makes the header look
        // pulled.
        headerView.setPadding(0, pull, 0, 0);
        if (state == REFRESHING) {
            headerView.setText(R.string.refreshing);
        } else if (state == RELEASE_TO_REFRESH) {
            headerView.setText(R.string.release_to_refresh);
        } else {
            headerView.setText(R.string.pull_to_refresh);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Asks once each time the last row comes into view, not again while it stays there.
        boolean shown = totalItemCount > getHeaderViewsCount() && firstVisibleItem + visibleItemCount >= totalItemCount;
        // shown is false while the list holds only the header, so an empty list never asks for a
        // page.
        if (shown && !lastRowShown && bottomRefreshListener != null) {
            bottomRefreshListener.onRefresh();
        }
        lastRowShown = shown;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
