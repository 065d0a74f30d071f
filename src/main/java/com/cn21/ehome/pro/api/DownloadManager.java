/*
 * Streams a URL's body into a file in the background and reports to a listener. On a successful
 * response the body is copied to savePath in 8 KB chunks, with a percentage reported after each
 * chunk when the length is known. Success is reported only after both streams are closed. Every
 * listener call runs on OkHttp's worker thread.
 */
package com.cn21.ehome.pro.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文件下载: 把 url 的内容写到 savePath, 通过 DownloadListener 报告进度、成功和失败
 */
public class DownloadManager {

    public interface DownloadListener {
        void onDownloadSuccess(File file);

        void onDownloadProgress(int progress);

        void onDownloadFailed(String msg);
    }

    private static final OkHttpClient client = new OkHttpClient();

    public static void download(String url, String savePath, DownloadListener listener) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Non-2xx responses are closed before any file is opened, so nothing is written to
                // savePath.
                if (!response.isSuccessful()) {
                    response.close();
                    listener.onDownloadFailed(response.code() + " " + response.message());
                    return;
                }
                File file = new File(savePath);
                // contentLength is -1 when the server sends no length, which turns off the
                // progress reports below.
                long total = response.body().contentLength();
                // FileOutputStream truncates any existing file, and try-with-resources closes both
                // streams before success is reported.
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long sum = 0;
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        sum += len;
                        if (total > 0) {
                            // Example: 4096 of 16384 bytes gives 4096*100/16384 = 25; the long
                            // multiplication avoids overflow on large files.
                            listener.onDownloadProgress((int) (sum * 100 / total));
                        }
                    }
                } catch (IOException e) {
                    // Whatever was already written stays at savePath.
                    listener.onDownloadFailed(e.getMessage());
                    return;
                }
                listener.onDownloadSuccess(file);
            }
        });
    }
}
