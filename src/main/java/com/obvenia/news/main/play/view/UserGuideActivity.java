/*
 * Shows a read-only user guide loaded from the guide.txt asset, with a back button that closes the
 * screen. initViews must run after setContentView, since it looks up the text view before reading
 * the file.
 */
package com.obvenia.news.main.play.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obvenia.news.BaseActivity;
import com.obvenia.news.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class UserGuideActivity extends BaseActivity {

    private TextView guideView;

    private void initViews() {
        guideView = (TextView) this.findViewById(R.id.guideText);
        // The asset is decoded as GBK, so it must be stored in that encoding, and
        // try-with-resources closes both readers. Any read failure is only logged and leaves the
        // text view unchanged.
        try (InputStreamReader isr = new InputStreamReader(getAssets().open("guide.txt"), "gbk");
             BufferedReader br = new BufferedReader(isr)) {
            String line;
            StringBuffer buffer = new StringBuffer();
            while ((line = br.readLine()) != null) {
                // readLine strips line endings, so each line gets a newline back, and the text
                // therefore always ends with one.
                buffer.append(line + "\n");
            }
            guideView.setText(buffer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.backImg:
                    finishWithSlide();
                    break;
            }
        }
    };

    @Override
    protected void bindCommonViews() {
        super.bindCommonViews();
        backImg.setOnClickListener(backClickListener);
        titleText.setText(R.string.user_guide);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_guide);
        initViews();
        bindCommonViews();
    }
}
