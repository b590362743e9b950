/*
 * Holds the app's NoHttp queues. One lazily created RequestManager owns the request queue, and a
 * static download queue of size 2 is created on first use. execute gives each request the
 * certificate-based TLS context and the hostname verifier, then queues it with a CallbackListener
 * that forwards results and handles the loading dialog.
 */
package com.obvenia.news.network;

import android.content.Context;

import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

import javax.net.ssl.SSLContext;

public class RequestManager {
    private static RequestManager instance;
    private static DownloadQueue downloadQueue;
    private RequestQueue requestQueue;

    private RequestManager() {
        requestQueue = NoHttp.newRequestQueue();
    }

    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    public static DownloadQueue getDownloadQueue() {
        if(downloadQueue == null){
            downloadQueue = NoHttp.newDownloadQueue(2);
        }
        return downloadQueue;
    }

    public <T> void execute(Context context,int what, Request<T> request,
                        ResponseCallback<T> callback, boolean canCancel, boolean isLoading) {
        // A new SSLContext is built for every request, reading the certificate asset each time. If
        // that returns null, the request keeps its default socket factory.
        SSLContext sslContext = SslUtils.createSslContext();
        if (sslContext != null) {
            request.setSSLSocketFactory(sslContext.getSocketFactory());
        }
        request.setHostnameVerifier(SslUtils.hostnameVerifier);
        requestQueue.add(what, request, new CallbackListener<>(context, request, callback, canCancel, isLoading));
    }
}
