/*
 * Receives the outcome of a queued request, tagged with the what code the caller gave.
 */
package com.obvenia.news.network;

import com.yanzhenjie.nohttp.rest.Response;

public interface ResponseCallback<T> {
    void onSucceed(int what, Response<T> response);
    void onFailed(int what, Response<T> response);
}
