package app.download;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Joins an OkHttp answer to its DownloadThread: the response is checked, its headers parsed and
 * its body saved, then the download is finished. A response that handleResponse ends or answers
 * with a new request goes no further.
 */
public class DownloadResponseCallback implements Callback {

    private final DownloadThread thread;

    public DownloadResponseCallback(DownloadThread thread) {
        this.thread = thread;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        thread.onExecuteFailed();
        thread.finishDownload();
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            if (!thread.handleResponse(response.headers(), response.code())) {
                return;
            }
            if (thread.parseHeaders(response.headers())) {
                thread.downloadBody(response);
            }
            thread.finishDownload();
        } finally {
            response.close();
        }
    }
}
