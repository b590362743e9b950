/*
 * Stand-in for NoHttp's DownloadQueue (see NoHttp.java): downloads each file on a worker thread to
 * fileDir/fileName (through a temporary file, so the name appears only once the file is whole) and
 * reports its start, progress in percent, and path, or its error, on the main thread.
 */
package com.yanzhenjie.nohttp.download;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadQueue {
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DownloadQueue(int threadPoolSize) {
        executor = Executors.newFixedThreadPool(threadPoolSize);
    }

    public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(what, request, listener);
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadError(what, e);
                        }
                    });
                }
            }
        });
    }

    private void download(final int what, DownloadRequest request, final DownloadListener listener) throws IOException {
        HttpURLConnection connection = NoHttp.getNetworkExecutor().execute(request);
        final long allCount = connection.getContentLengthLong();
        final Headers headers = new Headers();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(what, false, 0, headers, allCount);
            }
        });
        File dir = new File(request.getFileDir());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        final File target = new File(dir, request.getFileName());
        File temp = new File(dir, request.getFileName() + ".nohttp");
        long startTime = System.currentTimeMillis();
        long count = 0;
        int lastProgress = -1;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(temp);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                count += n;
                final int progress = allCount > 0 ? (int) (count * 100 / allCount) : 0;
                if (progress != lastProgress) {
                    lastProgress = progress;
                    final long fileCount = count;
                    final long speed = count * 1000 / Math.max(1, System.currentTimeMillis() - startTime);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(what, progress, fileCount, speed);
                        }
                    });
                }
            }
        } finally {
            out.close();
            in.close();
        }
        if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
            throw new IOException("cannot write " + target);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(what, target.getAbsolutePath());
            }
        });
    }
}
