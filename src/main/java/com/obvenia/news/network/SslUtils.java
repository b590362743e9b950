/*
 * Supplies the TLS parts used by the app's NoHttp requests and downloads. createSslContext builds
 * a new SSLContext whose trust store holds only the certificate shipped as the app.cer asset.
 * hostnameVerifier decides which server names are accepted. Each call reads the asset again, and
 * errors are printed instead of thrown.
 */
package com.obvenia.news.network;

import android.annotation.SuppressLint;

import com.obvenia.news.system.MyApplication;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslUtils {
    public static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // A null name becomes an empty string so the checks below can run. Locale.ROOT keeps
            // lowercasing independent of the device language.
            String host = hostname == null ? "" : hostname.toLowerCase(Locale.ROOT);
            // The whole name must match. Any 192.168.x.x address, the listed address,
            // files.example and its subdomains pass without checking the certificate's names. For
            // example, api.files.example matches by suffix, but files.example.org does not.
            if (host.matches("192\\.168\\.\\d{1,3}\\.\\d{1,3}") || host.equals("203.0.113.10")
                    || host.equals("files.example") || host.endsWith(".files.example")) {
                return true;
            } else {
                // Every other host is left to the platform's default verifier.
                HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
                return verifier.verify(hostname, session);
            }
        }
    };

    private static TrustManager trustAllManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    @SuppressLint("TrulyRandom")
    public static SSLContext createSslContext(){
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");

            InputStream certIn = MyApplication.getInstance().getAssets().open("app.cer");
            Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(certIn);
            certIn.close();

            // load(null, null) creates an empty in-memory store, which then gets the certificate
            // as its only entry under the alias trust.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            keyStore.setCertificateEntry("trust", certificate);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, null);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust managers built from this store accept only server chains that end at the
            // bundled certificate.
            trustManagerFactory.init(keyStore);
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslContext;
    }
}
