/*
 * Stand-in for the NoHttp library (com.yanzhenjie.nohttp), which no registry here serves. It holds
 * only the members that this app calls and sends each request for real, off the main thread,
 * through OkHttpNetworkExecutor.
 */
package com.yanzhenjie.nohttp;

import android.content.Context;

import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

public class NoHttp {
    private static Config config = new Config();

    public static void initialize(Context context, Config config) {
        NoHttp.config = config;
    }

    public static OkHttpNetworkExecutor getNetworkExecutor() {
        return config.networkExecutor;
    }

    public static Request<String> createStringRequest(String url, RequestMethod method) {
        return new Request<>(url, method);
    }

    public static RequestQueue newRequestQueue() {
        return new RequestQueue(3);
    }

    public static DownloadQueue newDownloadQueue(int threadPoolSize) {
        return new DownloadQueue(threadPoolSize);
    }

    /**
     * The stand-in always downloads the whole file again: isRange and isDeleteOld are accepted and
     * not used.
     */
    public static DownloadRequest createDownloadRequest(String url, String fileFolder, String fileName,
                                                        boolean isRange, boolean isDeleteOld) {
        return new DownloadRequest(url, fileFolder, fileName);
    }

    public static class Config {
        private OkHttpNetworkExecutor networkExecutor = new OkHttpNetworkExecutor();

        public Config setNetworkExecutor(OkHttpNetworkExecutor networkExecutor) {
            this.networkExecutor = networkExecutor;
            return this;
        }
    }
}
