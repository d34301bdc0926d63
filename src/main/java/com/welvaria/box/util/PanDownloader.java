/*
 * Downloads a file over HTTP with OkHttp and reports the outcome to an optional listener. download
 * stores the URL and cuts a key out of it, while startDownload queues an asynchronous request
 * whose body is written to outputPath. The listener callbacks therefore run on OkHttp's background
 * callback thread, not the caller's. outputPath is read only when the response arrives, so it must
 * be set before then.
 */
package com.welvaria.box.util;

import com.welvaria.util.file.FileUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PanDownloader {
    private String outputPath;
    private String password;
    private String key;
    private OnDownloadListener onDownloadListener;
    private String downloadUrl;

    public void download(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        try {
            // The key runs from index 25 up to the first ".html", so if ".html" starts at index 33
            // the key has 8 characters. A missing ".html" makes indexOf return -1, and substring
            // throws. A null URL also throws. Either way the error goes to the listener instead of
            // the caller.
            key = downloadUrl.substring(25,downloadUrl.indexOf(".html"));
        } catch (Throwable e) {
            if (onDownloadListener != null) {
                this.onDownloadListener.onDownloadFailed(e);
            }
        }
    }

    private void parse1(String html1, String cookie) {

    }

    private void parse2(String html2) {
    }

    private void startDownload(String url) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        new OkHttpClient()
                .newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (onDownloadListener != null) {
                            onDownloadListener.onDownloadFailed(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            File file = new File(outputPath);
                            // The end callback fires only after a successful write, because
                            // writeFile has already reported its own failure.
                            if (writeFile(response, file.getAbsolutePath()) && onDownloadListener != null) {
                                onDownloadListener.onDownLoadEnd(file.getAbsolutePath());
                            }
                        } else {
                            if (onDownloadListener != null) {
                                onDownloadListener.onDownloadFailed(new RuntimeException("下载失败"));
                            }
                        }
                        // The response is closed whether or not the status was successful.
                        response.close();
                    }
                });
    }

    private boolean writeFile(Response response, String absolutePath) {
        try {
            // The whole body is read into memory before anything is written.
            FileUtils.writeBytes(absolutePath, response.body().bytes());
            return true;
        } catch (Exception e) {
            if (onDownloadListener != null) {
                onDownloadListener.onDownloadFailed(e);
            }
            return false;
        }
    }

    public String getPassword() {return password;}
    public void setPassword(String password) {this.password = password;}
    public String getOutputPath() {return outputPath;}
    public void setOutputPath(String outputPath) {this.outputPath = outputPath;}
    public void setOnDownloadListener(OnDownloadListener listener) {this.onDownloadListener = listener;}
    
    public interface OnDownloadListener {
        void onDownLoadEnd(String absolutePath);
        void onDownloadFailed(Throwable e);
    }
}
