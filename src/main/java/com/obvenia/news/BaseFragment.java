package com.obvenia.news;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base for fragments that need their hosting BaseActivity.
 */
public class BaseFragment extends Fragment {
    protected BaseActivity hostActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails unless getActivity() returns a BaseActivity.
        hostActivity = (BaseActivity) getActivity();
    }
}
