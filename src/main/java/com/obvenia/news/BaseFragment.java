package com.obvenia.news;

import android.os.Bundle;
import android.support.v4.a.f;

/**
 * Base for fragments that need their hosting BaseActivity.
 */
public class BaseFragment extends f {
    protected BaseActivity hostActivity;

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        // The cast fails unless c() returns a BaseActivity.
        hostActivity = (BaseActivity) c();
    }
}
