/*
 * Builds the path of the upgrade APK in external storage and checks whether the file is there. The
 * file name carries the remote version, so every call computes the path afresh.
 */
package com.obvenia.news.util;

import android.os.Environment;

import java.io.File;

/**
 * Where the upgrade's APK is downloaded to. It lies in shared storage so that the installer can
 * read it through its file:// URI.
 */
public class AppStorage {

    public static String getDownloadDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/co_for_news/download/";
    }

    /** Named after the remote version, so an APK of an older upgrade is never taken for it. */
    public static String getApkFileName() {
        return "co_for_news_" + DeviceUtil.getRemoteVersion() + ".apk";
    }

    public static String getApkPath() {
        return getDownloadDir() + getApkFileName();
    }

    /** Whether the downloaded APK is there. */
    public static boolean isApkDownloaded() {
        // isFile is false both for a missing path and for a directory of that name.
        return new File(getApkPath()).isFile();
    }
}
