package com.obvenia.news.main.play.adapter;

import android.support.v4.a.f;
import android.support.v4.a.i;
import android.support.v4.a.m;

import java.util.List;

public class PlayPagerAdapter extends m {

	private List<f> fragments;

	public PlayPagerAdapter(i fm, List<f> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public f a(int position) {
		return fragments.get(position);
	}

	@Override
	public int b() {
		return fragments.size();
	}

}
