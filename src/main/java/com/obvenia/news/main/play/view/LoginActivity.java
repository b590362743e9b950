/*
 * Drives one screen that switches between login, registration and password reset panels; `mode`
 * picks the panel and `switchMode` redraws it. Each submit or send-code action checks its panel's
 * fields and builds a JSON POST body with NoHttp. It hands the request to `RequestManager` under a
 * `WHAT_` constant and disables its button until the reply. Every reply returns through
 * `responseCallback`, which parses a return code and branches on that constant. Depending on the
 * branch, it re-enables the button, shows a message, starts a 60-second resend countdown, or saves
 * the login and closes the screen. While a login phone number is typed, a per-number cache decides
 * whether an image code row is shown; the server is asked about uncached numbers, and the cache is
 * emptied on a 180-second timer.
 */
package com.obvenia.news.main.play.view;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvenia.news.BaseActivity;
import com.obvenia.news.R;
import com.obvenia.news.custom.DialogUtils;
import com.obvenia.news.network.RequestManager;
import com.obvenia.news.network.ResponseCallback;
import com.obvenia.news.prefs.AppPreferences;
import com.obvenia.news.system.MyApplication;
import com.obvenia.news.util.DeviceUtil;
import com.obvenia.news.util.ImageLoaderHelper;
import com.obvenia.news.util.LogUtil;
import com.obvenia.news.util.Md5Util;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uses inherited members (`activity`, `titleText`, `backImg`, `showShortToast`, `finishWithSlide`)
 * that are not declared in this class, so they come from `BaseActivity`.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Request identifiers passed to `RequestManager` and handed back as `what` in
     * `responseCallback`. Each value must stay distinct, because `onSucceed` and `onFailed` choose
     * their branch by this number alone.
     */
    private static final int WHAT_SEND_REGISTER_CODE = 100;
    private static final int WHAT_SEND_MODIFY_CODE = 101;
    private static final int WHAT_REGISTER = 102;
    private static final int WHAT_MODIFY_PASSWORD = 103;
    private static final int WHAT_LOGIN = 104;
    private static final int WHAT_NEED_VERIFY = 105;

    /**
     * View references are filled once in `initViews`; none of them can be used before `onCreate`
     * has run it.
     */
    private LinearLayout registerLayout;
    private TextView switchToRegisterText;
    private TextView switchToLoginText;
    private EditText registerPhoneEdit;
    private EditText registerCodeEdit;
    private EditText registerPasswordEdit;
    private TextView sendCodeText;
    private TextView registerText;
    private LinearLayout loginLayout;
    private EditText loginPhoneEdit;
    private EditText loginPasswordEdit;
    private LinearLayout imageVerifyLayout;
    private EditText imageCodeEdit;
    private ImageView verifyImg;
    private TextView loginText;
    private LinearLayout modifyLayout;
    private EditText modifyPhoneEdit;
    private EditText modifyCodeEdit;
    private EditText modifyPasswordEdit;
    private TextView sendModifyCodeText;
    private TextView modifySubmitText;
    private TextView modifyPasswordText;
    private ImageLoaderHelper imageLoader;

    /**
     * Whether the login panel must send `verify_code`. It is set from the cache, from the
     * need-verify reply, or from a login reply of code 1, and read by `submitLogin` and
     * `updateImageCodeVisibility`.
     */
    private boolean imageCodeRequired = false;
    /**
     * Seconds left before the register send-code button is usable again. It is reset to 60 on each
     * successful send and decremented by `sendCodeCountdownTask`.
     */
    private int sendCodeCountdown = 60;
    /**
     * Same counter for the reset panel's send-code button, kept separate so the two countdowns
     * never share a value.
     */
    private int modifyCountdown = 60;
    /**
     * Single handler that carries the cache-clear timer, both countdowns and the delayed finish.
     * It is built with no `Looper` argument, so it posts to the thread that constructed the
     * activity.
     */
    private Handler handler = new Handler();
    /**
     * Phone number that replies are credited to. Both `queryNeedVerifyCode` and `submitLogin`
     * write it, so a reply is keyed to whichever number was written last when it arrives.
     */
    private String mobile;
    /**
     * Raw login password, kept so the login success branch can store its hash. `submitLogin` sets
     * it only after the password passes the length check.
     */
    private String password;
    // Remembers per phone number whether an image code is needed; cleared periodically
    private Map<String, Boolean> imageCodeRequiredMap = Collections.synchronizedMap(new HashMap<String, Boolean>());
    /**
     * Once first posted, this task reposts itself every 180000 ms (three minutes), so the cache
     * keeps being emptied until `onDestroy` removes it. After a clear, the next valid number typed
     * goes back to the server.
     */
    private Runnable clearImageCodeTask = new Runnable() {
        @Override
        public void run() {
            imageCodeRequiredMap.clear();
            handler.postDelayed(this, 180000);
        }
    };

    /**
     * Labels read once in `initViews`. The countdown text is the remaining seconds placed before
     * `secondWaitLabel`, so at 59 seconds it reads 59 followed by that label.
     */
    private String sendCodeLabel;
    private String secondWaitLabel;

    /**
     * Written only by `clickListener` and by the register and reset success branches; `switchMode`
     * is the only reader.
     */
    private int mode;// 0：登录，1：注册，2：找回密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks the alternate layout on low-resolution large screens. Both layouts must hold every
        // id looked up in `initViews`; otherwise `findViewById` returns null and the listener
        // calls there throw.
        if (DeviceUtil.isLowResLargeScreen()) {
            setContentView(R.layout.activity_login_car);
        } else {
            setContentView(R.layout.activity_login);
        }
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting clear task. The countdown and finish tasks are not removed
        // here, which is why each of them checks `isFinishing` before touching views.
        handler.removeCallbacks(clearImageCodeTask);
        super.onDestroy();
    }

    private void initViews() {
        imageLoader = new ImageLoaderHelper(activity);

        // Runs before the `findViewById` block and before `switchMode`. `bindCommonViews` already
        // writes `titleText`, and `switchMode` relies on it being bound too.
        bindCommonViews();

        sendCodeLabel = getString(R.string.send_code);
        secondWaitLabel = getString(R.string.second_wait_code);

        switchToRegisterText = (TextView) findViewById(R.id.switchToRegisterText);
        switchToLoginText = (TextView) findViewById(R.id.switchToLoginText);

        registerLayout = (LinearLayout) findViewById(R.id.registerLayout);
        registerPhoneEdit = (EditText) findViewById(R.id.registerPhoneEdit);
        registerCodeEdit = (EditText) findViewById(R.id.codeEdit);
        registerPasswordEdit = (EditText) findViewById(R.id.registerPasswordEdit);
        sendCodeText = (TextView) findViewById(R.id.sendCodeText);
        registerText = (TextView) findViewById(R.id.registerText);

        modifyLayout = (LinearLayout) findViewById(R.id.modifyLayout);
        modifyPhoneEdit = (EditText) findViewById(R.id.modifyPhoneEdit);
        modifyCodeEdit = (EditText) findViewById(R.id.modifyCodeEdit);
        modifyPasswordEdit = (EditText) findViewById(R.id.modifyPasswordEdit);
        sendModifyCodeText = (TextView) findViewById(R.id.sendModifyCodeText);
        modifySubmitText = (TextView) findViewById(R.id.modifySubmitText);

        loginLayout = (LinearLayout) findViewById(R.id.loginLayout);
        loginPhoneEdit = (EditText) findViewById(R.id.loginPhoneEdit);
        loginPasswordEdit = (EditText) findViewById(R.id.loginPasswordEdit);
        imageVerifyLayout = (LinearLayout) findViewById(R.id.imageVerifyLayout);
        imageCodeEdit = (EditText) findViewById(R.id.imageCodeEdit);
        verifyImg = (ImageView) findViewById(R.id.verifyImg);
        loginText = (TextView) findViewById(R.id.loginText);
        modifyPasswordText = (TextView) findViewById(R.id.modifyPasswordText);

        // One shared listener serves every button and dispatches on the view id.
        switchToRegisterText.setOnClickListener(clickListener);
        switchToLoginText.setOnClickListener(clickListener);
        sendCodeText.setOnClickListener(clickListener);
        registerText.setOnClickListener(clickListener);
        loginText.setOnClickListener(clickListener);
        modifyPasswordText.setOnClickListener(clickListener);
        modifySubmitText.setOnClickListener(clickListener);
        sendModifyCodeText.setOnClickListener(clickListener);
        verifyImg.setOnClickListener(clickListener);

        // `mode` starts at 0, so the login panel is what the screen first shows.
        switchMode();

        loginPhoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs on every edit of the login phone field, so the image code decision follows the
            // number as it is typed.
            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed so that leading or trailing spaces do not create a second cache entry
                // for the same number.
                String input = s.toString().trim();
                if (DeviceUtil.isValidPhone(input)) {
                    // Removing and reposting the clear task moves the next clear to a full 180 s
                    // after the last valid number. A clear is therefore never due in the middle of
                    // typing.
                    handler.removeCallbacks(clearImageCodeTask);
                    handler.postDelayed(clearImageCodeTask, 180000);
                    // A cached answer skips the network. For example, deleting the last digit
                    // hides the row (invalid number), and retyping it restores the cached value
                    // with no new request.
                    if (imageCodeRequiredMap.containsKey(input)) {
                        imageCodeRequired = imageCodeRequiredMap.get(input);
                        updateImageCodeVisibility();
                    } else {
                        // Unknown number: the server decides, and the `WHAT_NEED_VERIFY` reply
                        // both sets the flag and caches it.
                        queryNeedVerifyCode(input);
                    }
                } else {
                    // Any partial or invalid number drops the requirement and hides the row.
                    // `submitLogin` then rejects that number anyway.
                    imageCodeRequired = false;
                    updateImageCodeVisibility();
                }
            }
        });
    }

    /**
     * Asks the server whether this number must pass an image code. The answer is applied in
     * `onSucceed` under `WHAT_NEED_VERIFY`.
     */
    private void queryNeedVerifyCode(String phone) {
        Request<String> request = NoHttp.createStringRequest("https://cloud.news.example:8443/news/co_for_news/need_verify_code?ver=1.0", RequestMethod.POST);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", phone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Recorded so the reply can be cached under this number. If the JSON `put` failed above,
        // the body sent is just an empty object.
        mobile = phone;
        LogUtil.logError("jsonObject.toString()=" + jsonObject.toString());
        request.setDefineRequestBody(jsonObject.toString(), "application/json");
        RequestManager.getInstance().execute(activity, WHAT_NEED_VERIFY, request, responseCallback, true, false);
    }

    /**
     * Only fires the app-wide broadcast; no id comes back here. Nothing in this screen retries the
     * login, so the user must tap login again once `AppPreferences` holds an id.
     */
    private void requestDeviceId(){
        MyApplication.getInstance().sendGetDeviceIdBroadcast();
    }

    /**
     * Checks run in order: phone, password, image code, device id. The first failure shows its
     * toast and returns, so a request is sent only when every check passes.
     */
    private void submitLogin() {
        String phone = loginPhoneEdit.getText().toString().trim();
        if (phone.equals("")) {
            showShortToast(getResources().getString(R.string.input_phone_hint));
            return;
        } else if (!DeviceUtil.isValidPhone(phone)) {
            showShortToast(getResources().getString(R.string.input_phone_error));
            return;
        } else {
            // Saved for the success branch, which stores it as the current user.
            mobile = phone;
        }
        String password = loginPasswordEdit.getText().toString().trim();
        if (password.equals("")) {
            showShortToast(getResources().getString(R.string.input_password_hint));
            return;
        } else if (password.length() < 6) {
            showShortToast(getResources().getString(R.string.password_length_error));
            return;
        } else {
            this.password = password;
        }
        String imageCode = imageCodeEdit.getText().toString().trim();
        // An empty image code is rejected only while the flag is set. Otherwise whatever is typed
        // is neither checked nor sent.
        if (imageCodeRequired && imageCode.equals("")) {
            showShortToast(getResources().getString(R.string.image_verify_right_hint));
            return;
        }

        int deviceId = AppPreferences.getDeviceId();
        // A negative id means none has been obtained yet. The login is not sent, and a fetch is
        // requested instead.
        if (deviceId < 0) {
            showShortToast(getString(R.string.device_un_exist));
            requestDeviceId();
            return;
        }

        Request<String> request = NoHttp.createStringRequest("https://cloud.news.example:8443/news/co_for_news/login?ver=1.0", RequestMethod.POST);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", phone);
            // Only the hash of the password goes into the body, never the typed text.
            jsonObject.put("password", Md5Util.md5(password));
            jsonObject.put("device_id", deviceId);
            // The key is added only while the flag is set, matching the visibility of the image
            // row.
            if (imageCodeRequired) {
                jsonObject.put("verify_code", imageCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays disabled until `onSucceed` or `onFailed` for `WHAT_LOGIN` re-enables it, which
        // blocks a second login while one is in flight.
        loginText.setClickable(false);
        request.setDefineRequestBody(jsonObject.toString(), "application/json");
        RequestManager.getInstance().execute(activity, WHAT_LOGIN, request, responseCallback, true, true);
    }

    /**
     * Same check pattern as login: phone, SMS code, then password. It posts the phone, the hashed
     * password and the code, and the register button stays disabled until the `WHAT_REGISTER`
     * reply.
     */
    private void submitRegister() {
        String phone = registerPhoneEdit.getText().toString().trim();
        if (phone.equals("")) {
            showShortToast(getResources().getString(R.string.input_phone_hint));
            return;
        } else if (!DeviceUtil.isValidPhone(phone)) {
            showShortToast(getResources().getString(R.string.input_phone_error));
            return;
        }
        String code = registerCodeEdit.getText().toString().trim();
        if (code.equals("")) {
            showShortToast(getResources().getString(R.string.input_code_hint));
            return;
        }
        String password = registerPasswordEdit.getText().toString().trim();
        if (password.equals("")) {
            showShortToast(getResources().getString(R.string.input_password_hint));
            return;
        } else if (password.length() < 6) {
            showShortToast(getResources().getString(R.string.password_length_error));
            return;
        }

        Request<String> request = NoHttp.createStringRequest("https://cloud.news.example:8443/news/co_for_news/register?ver=1.0", RequestMethod.POST);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", phone);
            jsonObject.put("password", Md5Util.md5(password));
            jsonObject.put("verify_code", code);
        } catch (Exception e) {
            e.printStackTrace();
        }
        registerText.setClickable(false);
        request.setDefineRequestBody(jsonObject.toString(), "application/json");
        RequestManager.getInstance().execute(activity, WHAT_REGISTER, request, responseCallback, true, true);
    }

    /**
     * Reset flow: checks phone, SMS code and new password in that order, then posts them with the
     * current time in milliseconds.
     */
    private void submitModifyPassword() {
        String phone = modifyPhoneEdit.getText().toString().trim();
        if (phone.equals("")) {
            showShortToast(getResources().getString(R.string.input_phone_hint));
            return;
        } else if (!DeviceUtil.isValidPhone(phone)) {
            showShortToast(getResources().getString(R.string.input_phone_error));
            return;
        }
        String code = modifyCodeEdit.getText().toString().trim();
        if (code.equals("")) {
            showShortToast(getResources().getString(R.string.input_code_hint));
            return;
        }
        String password = modifyPasswordEdit.getText().toString().trim();
        if (password.equals("")) {
            showShortToast(getResources().getString(R.string.input_new_password_hint));
            return;
        } else if (password.length() < 6) {
            showShortToast(getResources().getString(R.string.password_length_error));
            return;
        }

        Request<String> request = NoHttp.createStringRequest("https://cloud.news.example:8443/news/co_for_news/reset_passwrod?ver=1.0",
                RequestMethod.POST);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", phone);
            jsonObject.put("password", Md5Util.md5(password));
            jsonObject.put("verify_code", code);
            jsonObject.put("time", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Re-enabled by either callback for `WHAT_MODIFY_PASSWORD`.
        modifySubmitText.setClickable(false);
        request.setDefineRequestBody(jsonObject.toString(), "application/json");
        RequestManager.getInstance().execute(activity, WHAT_MODIFY_PASSWORD, request, responseCallback, true, true);
    }

    /**
     * Requests an SMS code for registration. In the body, `type` 0 here versus 1 in
     * `sendModifyCode` is the only difference; the two replies return under different `WHAT_`
     * values, so each button's countdown stays separate.
     */
    private void sendRegisterCode() {
        String phone = registerPhoneEdit.getText().toString().trim();
        if (phone.equals("")) {
            showShortToast(getResources().getString(R.string.input_phone_hint));
            return;
        } else if (!DeviceUtil.isValidPhone(phone)) {
            showShortToast(getResources().getString(R.string.input_phone_error));
            return;
        }
        Request<String> request = NoHttp.createStringRequest("https://cloud.news.example:8443/news/co_for_news/sms_verify?ver=1.0", RequestMethod.POST);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", phone);
            jsonObject.put("type", 0);
            jsonObject.put("time", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Disabled now. On a successful send it stays disabled through the whole countdown; on any
        // failed or unreachable reply it is re-enabled at once.
        sendCodeText.setClickable(false);
        LogUtil.logError("jsonObject.toString()=" + jsonObject.toString());
        request.setDefineRequestBody(jsonObject.toString(), "application/json");
        RequestManager.getInstance().execute(activity, WHAT_SEND_REGISTER_CODE, request, responseCallback, true, true);
    }

    /**
     * Mirror of `sendRegisterCode` for the reset panel, using `type` 1 and
     * `WHAT_SEND_MODIFY_CODE`.
     */
    private void sendModifyCode() {
        String phone = modifyPhoneEdit.getText().toString().trim();
        if (phone.equals("")) {
            showShortToast(getResources().getString(R.string.input_phone_hint));
            return;
        } else if (!DeviceUtil.isValidPhone(phone)) {
            showShortToast(getResources().getString(R.string.input_phone_error));
            return;
        }
        Request<String> request = NoHttp.createStringRequest("https://cloud.news.example:8443/news/co_for_news/sms_verify?ver=1.0", RequestMethod.POST);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", phone);
            jsonObject.put("type", 1);
            jsonObject.put("time", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendModifyCodeText.setClickable(false);
        LogUtil.logError("jsonObject.toString()=" + jsonObject.toString());
        request.setDefineRequestBody(jsonObject.toString(), "application/json");
        RequestManager.getInstance().execute(activity, WHAT_SEND_MODIFY_CODE, request, responseCallback, true, true);
    }

    /**
     * Showing the row also loads a fresh picture for the number now in the login field, with
     * `ic_default_photo` as the placeholder. Hiding it leaves any text in `imageCodeEdit` in
     * place.
     */
    private void updateImageCodeVisibility() {
        if (imageCodeRequired) {
            imageVerifyLayout.setVisibility(View.VISIBLE);
            String url = DeviceUtil.buildVerifyPictureUrl(loginPhoneEdit.getText().toString().trim());
            imageLoader.displayImage(url, verifyImg, R.mipmap.ic_default_photo);
        } else {
            imageVerifyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the panels for `mode`: 0 is login, 1 is register, and any other value is the reset
     * panel. The reset branch does not touch the two switch links, so they keep whatever
     * visibility the previous mode gave them.
     */
    private void switchMode() {
        if (mode == 0) {
            loginLayout.setVisibility(View.VISIBLE);
            registerLayout.setVisibility(View.GONE);
            modifyLayout.setVisibility(View.GONE);
            switchToRegisterText.setVisibility(View.VISIBLE);
            switchToLoginText.setVisibility(View.GONE);
            titleText.setText(getString(R.string.login));
        } else if (mode == 1) {
            registerLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            modifyLayout.setVisibility(View.GONE);
            switchToRegisterText.setVisibility(View.GONE);
            switchToLoginText.setVisibility(View.VISIBLE);
            titleText.setText(getString(R.string.register));
        } else {
            registerLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.GONE);
            modifyLayout.setVisibility(View.VISIBLE);
            titleText.setText(getString(R.string.modify_password_title));
        }
    }

    /**
     * Called from `initViews`. It routes the back arrow into the shared listener and sets the
     * default title, which `switchMode` later overwrites for each mode.
     */
    @Override
    protected void bindCommonViews() {
        super.bindCommonViews();
        backImg.setOnClickListener(clickListener);
        titleText.setText(R.string.login);
    }

    /**
     * A field initializer, so the listener already exists when `initViews` attaches it to the
     * views.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.switchToLoginText:
                mode = 0;
                switchMode();
                break;
            case R.id.switchToRegisterText:
                mode = 1;
                switchMode();
                break;
            case R.id.sendModifyCodeText:
                sendModifyCode();
                break;
            case R.id.modifySubmitText:
                submitModifyPassword();
                break;
            case R.id.sendCodeText:
                sendRegisterCode();
                break;
            case R.id.registerText:
                submitRegister();
                break;
            // Tapping the picture reloads it for the current login number, giving the user a new
            // image to read.
            case R.id.verifyImg:
                String url = DeviceUtil.buildVerifyPictureUrl(loginPhoneEdit.getText().toString().trim());
                imageLoader.displayImage(url, verifyImg, R.mipmap.ic_default_photo);
                break;
            case R.id.loginText:
                submitLogin();
                break;
            case R.id.modifyPasswordText:
                mode = 2;
                switchMode();
                break;
            case R.id.backImg:
                finishWithSlide();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Posted 1100 ms after a successful login. The guard skips the finish if the screen is already
     * closing.
     */
    private Runnable finishDelayedTask = new Runnable() {
        @Override
        public void run() {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            finishWithSlide();
        }
    };

    /**
     * Ticks once a second. It starts 500 ms after a successful send with the counter at 60, so the
     * first run shows 59. The button stays disabled until the run that brings the counter to 0
     * restores the label, the white colour and clicks.
     */
    private Runnable sendCodeCountdownTask = new Runnable() {
        @Override
        public void run() {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            sendCodeCountdown--;
            if (sendCodeCountdown < 1) {
                sendCodeText.setText(sendCodeLabel);
                sendCodeText.setTextColor(getResources().getColor(R.color.white_ffffff));
                sendCodeText.setClickable(true);
            } else {
                sendCodeText.setText(sendCodeCountdown + secondWaitLabel);
                sendCodeText.setTextColor(getResources().getColor(R.color.red_ff0000));
                // Reposts only while seconds remain, so the chain ends by itself when the counter
                // reaches 0.
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Same countdown as `sendCodeCountdownTask`, but for the reset panel's button and counter, so
     * both countdowns can run at once.
     */
    private Runnable modifyCountdownTask = new Runnable() {
        @Override
        public void run() {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            modifyCountdown--;
            if (modifyCountdown < 1) {
                sendModifyCodeText.setText(sendCodeLabel);
                sendModifyCodeText.setTextColor(getResources().getColor(R.color.white_ffffff));
                sendModifyCodeText.setClickable(true);
            } else {
                sendModifyCodeText.setText(modifyCountdown + secondWaitLabel);
                sendModifyCodeText.setTextColor(getResources().getColor(R.color.red_ff0000));
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * One callback serves all six requests: it reads the common reply fields, then branches on
     * `what`.
     */
    private ResponseCallback<String> responseCallback = new ResponseCallback<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            // -1 marks an unusable reply. If parsing throws, `code` stays -1 and `jsonObject`
            // stays null, so every branch falls to its failure text.
            int code = -1;
            JSONObject jsonObject = null;
            String returnMsg = null;
            try {
                // The login response carries the access token, so its body is not logged
                LogUtil.logError("onSucceed what=" + what + (what == WHAT_LOGIN ? "" : " response=" + response.get()));
                jsonObject = new JSONObject(response.get());
                // `return_code` is read first. If it is missing or negative, `rtn` is used
                // instead; for example, a body holding only `rtn` 3 yields code 3.
                code = jsonObject.optInt("return_code", -1);
                returnMsg = jsonObject.optString("return_msg");
                if (code < 0) {
                    code = jsonObject.optInt("rtn", -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Checked after parsing but before any view work, since a reply can arrive after the
            // screen has started finishing.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (what) {
            // 0 means no image code is needed and 1 means one is. Any other code leaves both the
            // flag and the cache unchanged but still refreshes the row.
            case WHAT_NEED_VERIFY:
                if (code == 0) {
                    imageCodeRequired = false;
                    if (!DeviceUtil.isEmpty(mobile)) {
                        imageCodeRequiredMap.put(mobile, false);
                    }
                } else if (code == 1) {
                    imageCodeRequired = true;
                    if (!DeviceUtil.isEmpty(mobile)) {
                        imageCodeRequiredMap.put(mobile, true);
                    }
                }
                updateImageCodeVisibility();
                break;
            case WHAT_SEND_REGISTER_CODE:
                if (code == 0) {
                    showShortToast(getString(R.string.code_send_success));
                    // Reset before posting, so a second send after the countdown ends starts again
                    // from 60.
                    sendCodeCountdown = 60;
                    handler.postDelayed(sendCodeCountdownTask, 500);
                } else {
                    // On failure the button comes back at once, and no countdown is started.
                    sendCodeText.setClickable(true);
                    String message;
                    switch (code) {
                    case 1:
                        message = getString(R.string.code_error_times_limit);
                        break;
                    case 2:
                        message = getString(R.string.code_error_request_frequent);
                        break;
                    case 3:
                        message = getString(R.string.code_error_phone_exist);
                        break;
                    case 4:
                        message = getString(R.string.code_error_phone_un_exist);
                        break;
                    case 5:
                        message = getString(R.string.code_error_unknown_request_type);
                        break;
                    case 6:
                        message = getString(R.string.code_error_server_busy);
                        break;
                    // Unlisted codes show the server's `return_msg`. When that is empty as well,
                    // the check below substitutes the generic send-failure text.
                    default:
                        message = returnMsg;
                        break;
                    }
                    if (DeviceUtil.isEmpty(message)) {
                        message = getString(R.string.code_send_fail);
                    }
                    DialogUtils.showDialog(activity, null, message, null);

                }
                break;
            case WHAT_SEND_MODIFY_CODE:
                if (code == 0) {
                    showShortToast(getString(R.string.code_send_success));
                    modifyCountdown = 60;
                    handler.postDelayed(modifyCountdownTask, 500);
                } else {
                    // Same handling as the register send-code branch, applied to the reset panel's
                    // button.
                    sendModifyCodeText.setClickable(true);
                    String message;
                    switch (code) {
                    case 1:
                        message = getString(R.string.code_error_times_limit);
                        break;
                    case 2:
                        message = getString(R.string.code_error_request_frequent);
                        break;
                    case 3:
                        message = getString(R.string.code_error_phone_exist);
                        break;
                    case 4:
                        message = getString(R.string.code_error_phone_un_exist);
                        break;
                    case 5:
                        message = getString(R.string.code_error_unknown_request_type);
                        break;
                    case 6:
                        message = getString(R.string.code_error_server_busy);
                        break;
                    default:
                        message = returnMsg;
                        break;
                    }
                    if (DeviceUtil.isEmpty(message)) {
                        message = getString(R.string.code_send_fail);
                    }
                    DialogUtils.showDialog(activity, null, message, null);
                }
                break;
            case WHAT_LOGIN:
                // Re-enabled before branching, so success and every failure alike free the button.
                loginText.setClickable(true);
                if (code == 0) {
                    // `jsonObject` is non-null here, because code 0 can only come from a reply
                    // that parsed.
                    String token = jsonObject.optString("access_token");
                    showShortToast(getString(R.string.login_success));
                    AppPreferences.setCurrentUser(mobile);
                    // Stores the hash of the `password` field, which holds the last value
                    // `submitLogin` accepted.
                    AppPreferences.setUserPassword(Md5Util.md5(password));
                    AppPreferences.setUserToken(token);

                    handler.postDelayed(finishDelayedTask, 1100);
                } else {
                    String message;
                    switch (code) {
                    // Code 1 turns the image row on and caches that for this number. The next
                    // attempt is then blocked until an image code is typed.
                    case 1:
                        message = getString(R.string.need_image_code);
                        imageCodeRequired = true;
                        updateImageCodeVisibility();
                        if (!DeviceUtil.isEmpty(mobile)) {
                            imageCodeRequiredMap.put(mobile, true);
                        }
                        break;
                    case 2:
                        message = getString(R.string.image_code_error);
                        break;
                    case 3:
                        message = getString(R.string.password_error);
                        break;
                    // Code 10 also requests a device id, as `submitLogin` does when none is
                    // stored.
                    case 10:
                        message = getString(R.string.device_un_exist);
                        requestDeviceId();
                        break;
                    case 11:
                        message = getString(R.string.user_error_un_exist);
                        break;
                    default:
                        message = returnMsg;
                        break;
                    }
                    if (DeviceUtil.isEmpty(message)) {
                        message = getString(R.string.login_fail);
                    }
                    DialogUtils.showDialog(activity, null, message, null);
                }
                break;
            case WHAT_REGISTER:
                registerText.setClickable(true);
                if (code == 0) {
                    showShortToast(getString(R.string.register_success));
                    // On success the screen returns to the login panel; the register fields keep
                    // their text.
                    mode = 0;
                    switchMode();
                } else {
                    String message;
                    switch (code) {
                    case 1:
                        message = getString(R.string.invalid_param);
                        break;
                    case 2:
                        message = getString(R.string.password_md5_error);
                        break;
                    case 3:
                        message = getString(R.string.code_error);
                        break;
                    case 4:
                        message = getString(R.string.user_error_exist);
                        break;
                    default:
                        message = returnMsg;
                        break;
                    }
                    if (DeviceUtil.isEmpty(message)) {
                        message = getString(R.string.register_fail);
                    }
                    DialogUtils.showDialog(activity, null, message, null);
                }
                break;
            // Same pattern as register, except that code 11 reports an unknown user where
            // register's code 4 reports an existing one.
            case WHAT_MODIFY_PASSWORD:
                modifySubmitText.setClickable(true);
                if (code == 0) {
                    showShortToast(getString(R.string.modify_password_success));
                    // A successful reset also lands on the login panel.
                    mode = 0;
                    switchMode();
                } else {
                    String message;
                    switch (code) {
                    case 1:
                        message = getString(R.string.invalid_param);
                        break;
                    case 2:
                        message = getString(R.string.password_md5_error);
                        break;
                    case 3:
                        message = getString(R.string.code_error);
                        break;
                    case 11:
                        message = getString(R.string.user_error_un_exist);
                        break;
                    default:
                        message = returnMsg;
                        break;
                    }
                    if (DeviceUtil.isEmpty(message)) {
                        message = getString(R.string.modify_password_fail);
                    }
                    DialogUtils.showDialog(activity, null, message, null);
                }
                break;
            default:
                break;
            }
        }

        // Transport failures only re-enable the matching button and show a network error.
        // `WHAT_NEED_VERIFY` falls to the default branch, so a failed check leaves the image row
        // and the cache as they were.
        @Override
        public void onFailed(int what, Response<String> response) {
            LogUtil.logError("onFailed what=" + what);
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (what) {
            case WHAT_SEND_REGISTER_CODE:
                sendCodeText.setClickable(true);
                DialogUtils.showDialog(activity, null, getString(R.string.network_error), null);
                break;
            case WHAT_SEND_MODIFY_CODE:
                sendModifyCodeText.setClickable(true);
                DialogUtils.showDialog(activity, null, getString(R.string.network_error), null);
                break;
            case WHAT_REGISTER:
                registerText.setClickable(true);
                DialogUtils.showDialog(activity, null, getString(R.string.network_error), null);
                break;
            case WHAT_MODIFY_PASSWORD:
                modifySubmitText.setClickable(true);
                DialogUtils.showDialog(activity, null, getString(R.string.network_error), null);
                break;
            case WHAT_LOGIN:
                loginText.setClickable(true);
                DialogUtils.showDialog(activity, null, getString(R.string.network_error), null);
                break;
            default:
                break;
            }
        }
    };
}
