/* Stand-in for NoHttp's DownloadRequest (see NoHttp.java): a GET whose body goes to a file. */
package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;

public class DownloadRequest extends Request<Void> {
    private final String fileDir;
    private final String fileName;

    public DownloadRequest(String url, String fileDir, String fileName) {
        super(url, RequestMethod.GET);
        this.fileDir = fileDir;
        this.fileName = fileName;
    }

    public String getFileDir() {
        return fileDir;
    }

    public String getFileName() {
        return fileName;
    }
}
