/*
 * Shows the installed version and drives an in-app upgrade. On open it posts the version name,
 * market channel and device id to an upgrade server, and a success code stores the raw reply and
 * hands off to applyUpgrade. applyUpgrade asks DeviceUtil whether a newer version exists, then
 * downloads the APK, installs it directly, or asks first. A finished download calls applyUpgrade
 * again, so the same method both starts and completes the flow. The hasNewVersion flag, shared by
 * the click handler and the callbacks, decides whether a tap on the version row checks again or
 * resumes the upgrade.
 */
package com.obvenia.news.main.play.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvenia.news.BaseActivity;
import com.obvenia.news.R;
import com.obvenia.news.custom.DialogUtils;
import com.obvenia.news.network.DownloadHelper;
import com.obvenia.news.network.RequestManager;
import com.obvenia.news.network.ResponseCallback;
import com.obvenia.news.prefs.AppPreferences;
import com.obvenia.news.system.MyApplication;
import com.obvenia.news.util.AppStorage;
import com.obvenia.news.util.DeviceUtil;
import com.obvenia.news.util.LogUtil;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity {

    private TextView versionText;
    private TextView newVersionText;
    private LinearLayout versionLayout;

    /**
     * Set by applyUpgrade and by the check callbacks. While it is true, a tap on the version row
     * skips the network check and goes straight to applyUpgrade.
     */
    private boolean hasNewVersion = false;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.versionLayout:
                    if (hasNewVersion) {
                        applyUpgrade();
                    } else {
                        checkUpgrade();
                    }
                    break;
                case R.id.backImg:
                    finishWithSlide();
                    break;
            }
        }
    };

    private void initViews() {
        versionText = (TextView) this.findViewById(R.id.versionText);
        newVersionText = (TextView) this.findViewById(R.id.newVersionText);
        versionLayout = (LinearLayout) this.findViewById(R.id.versionLayout);
        versionLayout.setOnClickListener(clickListener);
        String versionDes = getString(R.string.current_version_des);
        // The version string resource holds a literal "replace" placeholder, which is swapped for
        // the installed version name.
        versionText.setText(versionDes.replace("replace", MyApplication.getInstance().getVersionName()));
        checkUpgrade();
    }

    private void checkUpgrade() {
        // The row stays unclickable until the check answers either way, so repeated taps cannot
        // stack requests. Both callbacks make it clickable again for request code 100.
        versionLayout.setClickable(false);
        Request<String> request = NoHttp.createStringRequest("https://upgrade.example:8443/upgrade/public/app_ver?ver=1.0",
                RequestMethod.POST);
        JSONObject jsonObject = new JSONObject();
        // A failed put is only logged, and the request is still sent with whatever fields were
        // already added.
        try {
            jsonObject.put("vsn", MyApplication.getInstance().getVersionName());
            jsonObject.put("os", 2);
            jsonObject.put("chl", MyApplication.getInstance().getMarketChannel());
            jsonObject.put("pre", "co_for_news");
            jsonObject.put("de", DeviceUtil.getDeviceUniqueId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.logError("jsonObject.toString()=" + jsonObject.toString());
        request.setDefineRequestBody(jsonObject.toString(), "application/json");
        // 100 is the request code of the upgrade check
        RequestManager.getInstance().execute(activity, 100, request, upgradeCallback, true, true);
    }

    private ResponseCallback<String> upgradeCallback = new ResponseCallback<String>() {
        @Override
        public void onFailed(int what, Response<String> response) {
            LogUtil.logError("onFailed what=" + what);
            // The reply can arrive after the screen is closing, so views are not touched then.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (what) {
                case 100:
                    versionLayout.setClickable(true);
                    DialogUtils.showDialog(activity, null, getString(R.string.network_error), null);
                    hasNewVersion = false;
                    updateNewVersionView();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onSucceed(int what, Response<String> response) {
            // The server may report its status as return_code or as rtn. If both are missing, or
            // the body does not parse, code stays -1 and the no-update branch runs.
            int code = -1;
            try {
                LogUtil.logError("onSucceed what=" + what + " response=" + response.get());
                JSONObject object = new JSONObject(response.get());
                code = object.optInt("return_code", -1);
                if (code < 0) {
                    code = object.optInt("rtn", -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            switch (what) {
                case 100:
                    versionLayout.setClickable(true);
                    if (code == 0) {
                        // 可以升级了
                        AppPreferences.setUpdateVersionJson(response.get());
                        applyUpgrade();
                    } else {
                        hasNewVersion = false;
                        DialogUtils.showDialog(activity, null, getString(R.string.is_new_version), null);
                    }
                    // Runs after applyUpgrade, so the label reflects the hasNewVersion value it
                    // just computed.
                    updateNewVersionView();
                    break;
                default:
                    break;
            }
        }
    };

    private void updateNewVersionView() {
        // INVISIBLE rather than GONE keeps the row's layout the same whether the label shows or
        // not.
        if (hasNewVersion) {
            newVersionText.setVisibility(View.VISIBLE);
            newVersionText.setText(DeviceUtil.getRemoteVersion());
        } else {
            newVersionText.setVisibility(View.INVISIBLE);
        }
    }

    private void applyUpgrade() {
        // Recomputed on every call. If no newer version exists, nothing happens. If the APK is
        // missing, a download starts. If it is already downloaded, it is installed directly or
        // after a confirm dialog, depending on DeviceUtil.isInstallWithoutAsking.
        hasNewVersion = DeviceUtil.isNewerVersionAvailable();
        if (hasNewVersion) {
            if (AppStorage.isApkDownloaded()) {
                if (DeviceUtil.isInstallWithoutAsking()) {
                    installApk();
                } else {
                    showUpdateDialog();
                }
            } else {
                downloadApk();
            }
        }
    }

    private void installApk() {
        // Checks the file again because installApk is also reached from the confirm dialog.
        if (AppStorage.isApkDownloaded()) {
            DeviceUtil.installApk(activity);
        }
    }

    private void showUpdateDialog() {
        String version = DeviceUtil.getRemoteVersion();
        String text = DeviceUtil.getRemoteNotifyText();
        DialogUtils.showConfirmDialog(activity, null, version, text, new DialogUtils.ConfirmDialogListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                installApk();
            }

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Saves to AppStorage's directory and file name under request code 101, the code onFinish
     * looks for before calling applyUpgrade again.
     */
    private void downloadApk() {
        String path = AppStorage.getDownloadDir();
        String fileName = AppStorage.getApkFileName();
        // 101 is the request code of the apk download
        DownloadHelper.download(DeviceUtil.getRemoteUrl(), path, fileName, 101, downloadListener);
    }

    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {

        }

        @Override
        public void onProgress(int what, int progress, long fileCount, long speed) {

        }

        @Override
        public void onFinish(int what, String filePath) {
            LogUtil.logError("DownloadListener onFinish save path:" + filePath);
            // Only request 101 continues the flow. With the file now present, applyUpgrade moves
            // on to installing or asking.
            if (what == 101) {
                applyUpgrade();
            }
        }

        @Override
        public void onDownloadError(int what, Exception exception) {
            // A failed download is only logged. A later tap on the version row finds hasNewVersion
            // still true and runs applyUpgrade again, which retries the download.
            LogUtil.logError("DownloadListener onDownloadError:" + exception.getMessage());
        }

        @Override
        public void onCancel(int what) {

        }
    };

    @Override
    protected void bindCommonViews() {
        super.bindCommonViews();
        backImg.setOnClickListener(clickListener);
        titleText.setText(R.string.about_software);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_about);
        // Must follow setContentView because initViews looks up the views and starts the upgrade
        // check at once.
        initViews();
        bindCommonViews();
    }
}
