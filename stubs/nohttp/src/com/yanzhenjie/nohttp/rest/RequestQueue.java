/*
 * Stand-in for NoHttp's RequestQueue (see NoHttp.java): sends each request on a worker thread and
 * tells the listener onStart, then onSucceed with the body text or onFailed, then onFinish, on the
 * main thread.
 */
package com.yanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.NoHttp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RequestQueue(int threadPoolSize) {
        executor = Executors.newFixedThreadPool(threadPoolSize);
    }

    public <T> void add(final int what, final Request<T> request, final OnResponseListener<T> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(what);
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String text = null;
                try {
                    HttpURLConnection connection = NoHttp.getNetworkExecutor().execute(request);
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    text = out.toString("UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String body = text;
                mainHandler.post(new Runnable() {
                    @Override
                    @SuppressWarnings("unchecked") // the app makes string requests only
                    public void run() {
                        if (body != null) {
                            listener.onSucceed(what, new Response<T>((T) body));
                        } else {
                            listener.onFailed(what, new Response<T>(null));
                        }
                        listener.onFinish(what);
                    }
                });
            }
        });
    }
}
