/*
 * Feeds a pager from a fixed list of fragments supplied by the caller: the page position indexes
 * straight into the list, and the page count is the list's size.
 */
package com.obvenia.news.main.play.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class PlayPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments;

	public PlayPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

}
