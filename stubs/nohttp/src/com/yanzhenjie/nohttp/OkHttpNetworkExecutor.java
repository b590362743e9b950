/*
 * Stand-in for NoHttp's OkHttpNetworkExecutor (see NoHttp.java): it opens each connection with the
 * platform's own HttpURLConnection, through the request's socket factory and host name verifier,
 * and sends the request's body.
 */
package com.yanzhenjie.nohttp;

import com.yanzhenjie.nohttp.rest.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class OkHttpNetworkExecutor {

    public HttpURLConnection execute(Request<?> request) throws IOException {
        Logger.d(request.getRequestMethod() + " " + request.getUrl());
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            if (request.getSSLSocketFactory() != null) {
                https.setSSLSocketFactory(request.getSSLSocketFactory());
            }
            if (request.getHostnameVerifier() != null) {
                https.setHostnameVerifier(request.getHostnameVerifier());
            }
        }
        connection.setConnectTimeout(10 * 1000);
        connection.setReadTimeout(30 * 1000);
        connection.setRequestMethod(request.getRequestMethod().name());
        if (request.getRequestMethod() == RequestMethod.POST) {
            String body = request.getBody() == null ? "" : request.getBody();
            if (request.getContentType() != null) {
                connection.setRequestProperty("Content-Type", request.getContentType());
            }
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        int code = connection.getResponseCode();
        Logger.d(code + " " + request.getUrl());
        if (code >= 400) {
            throw new IOException("HTTP " + code + " from " + request.getUrl());
        }
        return connection;
    }
}
