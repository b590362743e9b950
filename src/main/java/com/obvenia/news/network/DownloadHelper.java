/*
 * Builds file downloads through NoHttp and queues them, adding the app's TLS setup to https URLs.
 * download creates the request and adds it to the shared download queue under the caller's what
 * code.
 */
package com.obvenia.news.network;

import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;

import javax.net.ssl.SSLContext;

public class DownloadHelper {

    public static DownloadRequest createDownloadRequest(String url, String fileDir, String fileName){
        try {
            // If encoding throws, the raw URL is used. Encoding turns spaces into %20 and keeps
            // existing escapes and URL separators.
            url = UrlEncoder.encode(url, "UTF-8");
        }catch (Exception ex){
            ex.printStackTrace();
        }

        DownloadRequest downloadRequest = NoHttp.createDownloadRequest(url, fileDir, fileName, true, false);
        if (url.startsWith("https")){
            SSLContext sslContext = SslUtils.createSslContext();
            if (sslContext != null) {
                downloadRequest.setSSLSocketFactory(sslContext.getSocketFactory());
            }
            // If createSslContext returns null, the default socket factory stays in place, but the
            // custom hostname verifier is still set.
            downloadRequest.setHostnameVerifier(SslUtils.hostnameVerifier);
        }

        return downloadRequest;
    }

    public static void download(String url, String fileDir, String fileName, int what, DownloadListener listener){
        DownloadRequest downloadRequest = createDownloadRequest(url, fileDir, fileName);
        RequestManager.getDownloadQueue().add(what, downloadRequest, listener);
    }
}
