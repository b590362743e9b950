/*
 * Base activity that records itself as the current instance, forces landscape when the screen is
 * taller than wide, sends a restart broadcast when a service flag is set, and offers toast,
 * view-binding and slide-finish helpers.
 */
package com.obvenia.news;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvenia.news.custom.ToastHelper;
import com.obvenia.news.service.MyService;
import com.obvenia.news.system.MyApplication;

public class BaseActivity extends FragmentActivity {
    protected BaseActivity activity;
    /**
     * Static reference that each onCreate overwrites, so it points to the most recently created
     * BaseActivity.
     */
    public static BaseActivity instance = null;
    protected ImageView backImg;
    protected TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        instance = this;

        int width = MyApplication.getInstance().getScreenWidth();
        int height = MyApplication.getInstance().getScreenHeight();
        // Uses the dimensions reported by MyApplication; a portrait-shaped screen, e.g. 720 wide
        // by 1280 high, is switched to landscape.
        if (height > width) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
    
    @Override
	protected void onRestart() {
		super.onRestart();
		// The broadcast is sent only when MyService.dialogHiddenByHome is set on return to this
		// activity.
		if(MyService.dialogHiddenByHome) {
            MyApplication.getInstance().sendActivityRestartBroadcast();
    	}
	}

    protected void showToast(String msg, int duration) {
        ToastHelper.makeText(activity, msg, duration).show();
    }

    protected void showShortToast(String msg) {
        showToast(msg, 1000);
    }

    protected void bindCommonViews() {
        titleText = (TextView) findViewById(R.id.titleText);
        backImg = (ImageView) findViewById(R.id.backImg);
    }
    
    protected void finishWithSlide() {
    	activity.finish();
    	// The transition override is placed right after finish so it applies to this exit.
    	activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
