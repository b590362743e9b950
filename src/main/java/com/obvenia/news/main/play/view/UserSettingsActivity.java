/*
 * Settings screen that shows several on/off preferences and an auto-start type, links to the
 * collected-news list, login, user guide and about screens, and logs the user out. One click
 * listener handles every control by view id; each toggle flips its field, writes it to
 * AppPreferences and redraws its image. onResume refreshes the collected-news count and the login
 * label whenever the screen returns. Logout sends a request whose callback either clears the
 * session or shows an error, and in both cases updates the label.
 */
package com.obvenia.news.main.play.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvenia.news.BaseActivity;
import com.obvenia.news.R;
import com.obvenia.news.custom.DialogUtils;
import com.obvenia.news.db.CollectedNewsDao;
import com.obvenia.news.network.RequestManager;
import com.obvenia.news.network.ResponseCallback;
import com.obvenia.news.prefs.AppPreferences;
import com.obvenia.news.util.DeviceUtil;
import com.obvenia.news.util.LogUtil;
import com.obvenia.news.util.UserSessionUtil;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.json.JSONObject;

public class UserSettingsActivity extends BaseActivity {
    private LinearLayout autoStartLayout;
    private ImageView autoStartImg;
    private LinearLayout autoPlayLayout;
    private ImageView autoPlayImg;
    private LinearLayout showRecognizeDialogLayout;
    private ImageView showRecognizeDialogImg;
    private LinearLayout allowBluetoothControlPlayLayout;
    private ImageView allowBluetoothControlPlayImg;
    private LinearLayout startTypeLayout;
    /**
     * Shown only while auto start is on, holding the start type choice.
     */
    private LinearLayout testLayout;
    private TextView startTypeText;
    private LinearLayout collectLayout;
    private TextView collectNumsText;
    private TextView operationText;
    private LinearLayout versionLayout;
    private LinearLayout userGuideLayout;
    private boolean autoStart;
    private int startType;
    /**
     * Labels from the auto_start_type array; startType indexes it and is kept in 0..1 before being
     * shown.
     */
    private String[] autoStartTypes;
    private boolean autoPlay;
    private boolean showRecognizeDialog;
    private boolean allowBluetoothControlPlay;

    /**
     * Shared by every clickable view here, including backImg, which bindCommonViews wires.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.backImg:
                    finishWithSlide();
                    break;
                case R.id.collectLayout: {
                    Intent intent = new Intent();
                    intent.setClass(activity, CollectNewsListActivity.class);
                    activity.startActivity(intent);
                    break;
                }
                case R.id.operationText: {
                    // The same text acts as logout when logged in (after a confirm dialog) and as
                    // login otherwise.
                    if (UserSessionUtil.isLoggedIn()) {
                        DialogUtils.showConfirmDialog(activity, null, getString(R.string.sure_login_out), new DialogUtils.ConfirmDialogListener() {
                            @Override
                            public void onConfirm(Dialog dialog) {
                                dialog.dismiss();
                                logout();
                            }

                            @Override
                            public void onCancel(Dialog dialog) {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        Intent loginIntent = new Intent();
                        loginIntent.setClass(activity, LoginActivity.class);
                        activity.startActivity(loginIntent);
                    }
                    break;
                }
                case R.id.autoStartLayout:
                    // The toggles all follow this pattern: flip the field, save it, then redraw
                    // the image from the field.
                    autoStart = !autoStart;
                    AppPreferences.setAutoStart(autoStart);
                    updateAutoStartView();
                    break;
                case R.id.startTypeLayout:
                    // which is the chosen index in autoStartTypes; it is shown and saved directly,
                    // without the range check done in updateAutoStartView.
                    DialogUtils.showListDialog(activity, autoStartTypes, new DialogUtils.SelectListener() {
                        @Override
                        public void onSelect(int which) {
                            startType = which;
                            startTypeText.setText(autoStartTypes[startType]);
                            AppPreferences.setAutoStartType(startType);
                        }
                    });
                    break;
                case R.id.autoPlayLayout:
                    autoPlay = !autoPlay;
                    AppPreferences.setAutoPlay(autoPlay);
                    updateAutoPlayView();
                    break;
                case R.id.showRecognizeDialogLayout:
                    showRecognizeDialog = !showRecognizeDialog;
                    AppPreferences.setShowRecognizeAfterQuit(showRecognizeDialog);
                    updateShowRecognizeView();
                    break;
                case R.id.allowBluetoothControlPlayLayout:
                    allowBluetoothControlPlay = !allowBluetoothControlPlay;
                    AppPreferences.setAllowBluetoothControl(allowBluetoothControlPlay);
                    updateBluetoothView();
                    break;
                case R.id.userGuideLayout: {
                    Intent intent = new Intent();
                    intent.setClass(activity, UserGuideActivity.class);
                    activity.startActivity(intent);
                    break;
                }
                case R.id.versionLayout: {
                    Intent intent = new Intent();
                    intent.setClass(activity, AboutActivity.class);
                    activity.startActivity(intent);
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);

        initViews();
    }

    @Override
    protected void onResume() {
        // Read again on each resume, so the count and login label are current after returning from
        // the collected-news or login screen.
        int collectNums = CollectedNewsDao.getInstance(activity).getCollectedNews().size();
        collectNumsText.setText("" + collectNums);

        updateLoginText();

        super.onResume();
    }

    private void initViews() {
        // Loaded first because updateAutoStartView, called below, indexes this array.
        autoStartTypes = getResources().getStringArray(R.array.auto_start_type);

        autoStartLayout = (LinearLayout) findViewById(R.id.autoStartLayout);
        autoStartImg = (ImageView) findViewById(R.id.autoStartImg);

        autoPlayLayout = (LinearLayout) findViewById(R.id.autoPlayLayout);
        autoPlayImg = (ImageView) findViewById(R.id.autoPlayImg);

        showRecognizeDialogLayout = (LinearLayout) findViewById(R.id.showRecognizeDialogLayout);
        showRecognizeDialogImg = (ImageView) findViewById(R.id.showRecognizeDialogImg);

        allowBluetoothControlPlayLayout = (LinearLayout) findViewById(R.id.allowBluetoothControlPlayLayout);
        allowBluetoothControlPlayImg = (ImageView) findViewById(R.id.allowBluetoothControlPlayImg);

        startTypeLayout = (LinearLayout) findViewById(R.id.startTypeLayout);
        testLayout = (LinearLayout) findViewById(R.id.testLayout);
        startTypeText = (TextView) findViewById(R.id.startTypeText);

        collectLayout = (LinearLayout) findViewById(R.id.collectLayout);
        collectNumsText = (TextView) findViewById(R.id.collectNumsText);
        operationText = (TextView) findViewById(R.id.operationText);
        versionLayout = (LinearLayout) findViewById(R.id.versionLayout);
        userGuideLayout = (LinearLayout) findViewById(R.id.userGuideLayout);

        collectLayout.setOnClickListener(clickListener);
        autoStartLayout.setOnClickListener(clickListener);
        autoPlayLayout.setOnClickListener(clickListener);
        startTypeLayout.setOnClickListener(clickListener);
        operationText.setOnClickListener(clickListener);
        versionLayout.setOnClickListener(clickListener);
        showRecognizeDialogLayout.setOnClickListener(clickListener);
        allowBluetoothControlPlayLayout.setOnClickListener(clickListener);
        userGuideLayout.setOnClickListener(clickListener);

        // Stored values must be read before the update calls below, which draw from these fields.
        autoStart = AppPreferences.isAutoStart();
        autoPlay = AppPreferences.isAutoPlay();
        startType = AppPreferences.getAutoStartType();
        showRecognizeDialog = AppPreferences.isShowRecognizeAfterQuit();
        allowBluetoothControlPlay = AppPreferences.isAllowBluetoothControl();

        updateAutoStartView();
        updateAutoPlayView();
        updateShowRecognizeView();
        updateBluetoothView();

        // Runs after the views are found; backImg and titleText come from the base class.
        bindCommonViews();
    }

    private void updateLoginText() {
        if (UserSessionUtil.isLoggedIn()) {
            // Shows the stored current user in place of the login prompt.
            operationText.setText(AppPreferences.getCurrentUser());
        } else {
            operationText.setText(getString(R.string.login));
        }
    }

    private void updateAutoStartView() {
        autoStartImg.setSelected(autoStart);
        if (autoStart) {
            testLayout.setVisibility(View.VISIBLE);
            // A stored type outside 0..1, e.g. -1 or 2, is reset to 0 before indexing, so the
            // label always exists; the reset value is not saved.
            if (startType < 0 || startType > 1) {
                startType = 0;
            }
            startTypeText.setText(autoStartTypes[startType]);
        } else {
            testLayout.setVisibility(View.GONE);
        }
    }

    private void updateAutoPlayView() {
        autoPlayImg.setSelected(autoPlay);
    }

    private void updateShowRecognizeView() {
        showRecognizeDialogImg.setSelected(showRecognizeDialog);
    }

    private void updateBluetoothView() {
        allowBluetoothControlPlayImg.setSelected(allowBluetoothControlPlay);
    }

    @Override
    protected void bindCommonViews() {
        super.bindCommonViews();

        backImg.setOnClickListener(clickListener);
        titleText.setText(R.string.settings);
    }

    /**
     * 退出登录
     */
    private void logout() {
        // The access token goes in the query string of a POST.
        String url = "https://cloud.newsapp.example:8443/news/app_for_news/logoff?ver=1.0&access_token="
                + AppPreferences.getUserToken();
        // The button stays disabled until a callback re-enables it, so a second logout cannot be
        // sent while one is pending.
        operationText.setClickable(false);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.POST);
        // Request code 100 is the one both callbacks handle.
        RequestManager.getInstance().execute(activity, 100, request, logoutCallback, true, true);
    }

    private ResponseCallback<String> logoutCallback = new ResponseCallback<String>() {
        @Override
        public void onFailed(int what, Response<String> response) {
            LogUtil.logError("onFailed what=" + what);

            // If the activity is gone or finishing, the result is dropped and the button stays
            // disabled.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (what) {
                case 100: {
                    operationText.setClickable(true);
                    DialogUtils.showMessageDialog(activity, null, getString(R.string.network_error), null);
                }
                break;
            }
        }

        @Override
        public void onSucceed(int what, Response<String> response) {
            JSONObject jsonObject = null;
            // Stays -1 if the body does not parse, and falls back to "rtn" like the news list
            // callback.
            int returnCode = -1;
            String message = null;
            try {
                LogUtil.logError("onSucceed what=" + what + " response=" + response.get());
                jsonObject = new JSONObject(response.get());
                returnCode = jsonObject.optInt("return_code", -1);
                // The server's message is used as the error text unless an error code below
                // replaces it.
                message = jsonObject.optString("return_msg");
                if (returnCode < 0) {
                    returnCode = jsonObject.optInt("rtn", -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (what) {
                case 100: {
                    operationText.setClickable(true);
                    // Only code 0 counts as logged out: a toast is shown and the stored user info
                    // is cleared.
                    if (returnCode == 0) {
                        showShortToast(getString(R.string.login_out_success));
                        UserSessionUtil.clearUserInfo();
                    } else {
                        // Code 12 clears only the token, code 11 clears all user info, and other
                        // codes keep the server message.
                        switch (returnCode) {
                            case 12:
                                message = getString(R.string.token_expired);
                                AppPreferences.setUserToken("");
                                break;
                            case 11:
                                message = getString(R.string.user_error_un_exist);
                                UserSessionUtil.clearUserInfo();
                                break;
                            default:
                                break;
                        }
                        // With no usable message, a generic logout-failure text is shown.
                        if (DeviceUtil.isEmpty(message)) {
                            message = getString(R.string.login_out_fail);
                        }
                        DialogUtils.showMessageDialog(activity, null, message, null);
                    }
                    // Runs on both success and failure, since codes 11 and 12 can also change the
                    // login state.
                    updateLoginText();
                }
                break;
            }
        }
    };
}
