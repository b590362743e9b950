/*
 * Adapts NoHttp's OnResponseListener to the app's ResponseCallback and can show a loading dialog
 * for a request. The dialog is shown in onStart and dismissed in onFinish. Success and failure are
 * forwarded with their what code only when a callback was given.
 */
package com.obvenia.news.network;

import android.content.Context;

import com.obvenia.news.custom.LoadingDialog;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

public class CallbackListener<T> implements OnResponseListener<T> {
    private Context context;
    private Request<?> request;
    private ResponseCallback<T> callback;
    private LoadingDialog loadingDialog;

    public CallbackListener(Context context, Request<?> request, ResponseCallback<T> callback, boolean canCancel, boolean isLoading) {
        this.context = context;
        this.request = request;

        // No dialog is made without a context or when isLoading is false, and onStart and onFinish
        // then do nothing.
        if (context != null && isLoading) {
            this.loadingDialog = LoadingDialog.create(context);
        }
        this.callback = callback;
    }

    @Override
    public void onFailed(int what, Response<T> response) {
        if (callback != null) {
            callback.onFailed(what, response);
        }
    }

    @Override
    public void onFinish(int what) {
        // The isShowing checks keep dismiss and show from being called on a dialog already in that
        // state.
        if (context != null && loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onStart(int what) {
        if (context != null && loadingDialog != null && !loadingDialog.isShowing()){
            loadingDialog.show();
        }
    }

    @Override
    public void onSucceed(int what, Response<T> response) {
        if (callback != null) {
            callback.onSucceed(what, response);
        }
    }
}
