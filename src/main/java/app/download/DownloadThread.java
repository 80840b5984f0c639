package app.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import app.model.DownloadInfo;
import app.model.FileTarget;
import app.provider.DownloadStatus;
import app.util.ContextHolder;
import app.util.DebugFlags;
import app.util.DownloadLog;
import app.util.HashUtils;
import app.util.NetworkUtils;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * This code is used to download the file
 */
public class DownloadThread extends Thread {
    /**
     * thread count
     */
    public final int threadCount = 1;
    /**
     * log tag
     */
    public static String TAG = "DownloadThread2";
    /**
     * context
     */
    public Context context;
    /**
     * download information
     */
    public DownloadInfo info;
    /**
     * retry flag
     */
    public boolean needsRetry = false;
    /**
     * retry interval
     */
    public int retryDelay = 0;
    /**
     * download status information
     */
    public int status = 491;
    /**
     * target file
     */
    public File targetFile = null;
    /**
     * current byte
     */
    public long currentBytes = 0;
    /**
     * notified byte
     */
    public long notifiedBytes = 0;
    /**
     * resume flag
     */
    public boolean resuming = false;
    /**
     * do not send notification
     */
    public boolean skipNotify = false;
    /**
     * accept range value
     */
    public String acceptRanges = null;
    /**
     * content disposition
     */
    public String contentDisposition = null;
    /**
     * content length value
     */
    public String contentLength = null;
    /**
     * content location value
     */
    public String contentLocation = null;
    /**
     * ETag value
     */
    public String etag = null;
    /**
     * MIME info
     */
    public String mimeType;
    /**
     * transfer encoding
     */
    public String transferEncoding = null;
    /**
     * last modify time
     */
    public String lastModified = null;
    /**
     * prevent the sleep
     */
    public PowerManager.WakeLock wakeLock = null;
    /**
     * file path
     */
    public String filePath;
    /**
     * content URL
     */
    public Uri contentUri;
    /**
     * write info
     */
    public boolean hasWritten = false;
    /**
     * redirect count
     */
    public int redirectCount;
    /**
     * URL
     */
    public String url = null;
    /**
     * last update time
     */
    public long lastUpdateTime = 0;

    /**
     * Constructor
     */
    public DownloadThread(Context context, DownloadInfo info) {
        //initiates the context and download information
        this.context = context;
        this.info = info;

    }

    /**
     * Check whether the HTTP header is changed
     *
     * @param headers response headers
     * @return whether the header has been changed
     */
    public final boolean isHeadersChanged(Headers headers) {
        // A missing header set counts as a change, so a caller acting on this result restarts
        // rather than resumes.
        if (headers == null) {
            return true;
        }
        //has changed flag
        boolean changed;
        //whether the etag changed
        String newEtag = headers.get("ETag");
        // Only a non-empty stored ETag can report a change; a stored null or "" never does, and a
        // response with no ETag differs from a stored one.
        changed = !TextUtils.isEmpty(etag) && !etag.equals(newEtag);
        if (changed) {
            return changed;
        }
        //whether the last modification time changed
        String newLastModified = headers.get("Last-Modified");
        // Same rule for Last-Modified: an empty stored value means nothing to compare, so the
        // answer is false.
        return !TextUtils.isEmpty(lastModified) && !lastModified.equals(newLastModified);
    }

    /**
     * Finish the download thread
     */
    public final void finishDownload() {
        //try to update the database information
        DownloadLog.info(TAG, String.format("enter DownloadThread.run finally. bReEntryNoNotify:%b",
                skipNotify));
        // The wake lock is released before the skipNotify check, so it is freed on every path that
        // reaches this method.
        info.downloading = false;
        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }
        // With skipNotify set, file cleanup and the database update are both skipped.
        if (skipNotify) {
            return;
        }
        if (filePath != null) {
            // On an error status the partial file is deleted and the path cleared, so the record
            // stores a null _data.
            if (DownloadStatus.isStatusError(status)) {
                (new File(filePath)).delete();
                filePath = null;
            } else if (DownloadStatus.isStatusSuccess(status)) {
                //forces changes to the underlying storage
                FileOutputStream downloadedFileStream = null;
                try {
                    // Append mode opens the finished file without truncating it; the sync pushes
                    // its bytes to storage before the record reports success.
                    downloadedFileStream = new FileOutputStream(filePath, true);
                    downloadedFileStream.getFD().sync();
                } catch (FileNotFoundException ex) {
                    Log.w(TAG, "file " + filePath + " not found: " + ex);
                } catch (SyncFailedException ex) {
                    Log.w(TAG, "file " + filePath + " sync failed: " + ex);
                } catch (IOException ex) {
                    Log.w(TAG, "IOException trying to sync " + filePath + ": " + ex);
                } catch (RuntimeException ex) {
                    Log.w(TAG, "exception while syncing file: ", ex);
                } finally {
                    if (downloadedFileStream != null) {
                        try {
                            downloadedFileStream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        //send completion notification
        finishWithStatus(status, needsRetry, retryDelay, redirectCount, hasWritten, filePath, url, mimeType, info.shouldComplete);
    }

    /**
     * Get the download path
     *
     * @return download path
     */
    public final String getDownloadDir() {
        String result = "";
        //if the target path is exist, get the download directory
        if (!TextUtils.isEmpty(filePath)) {
            // The directory is everything before the last "/", e.g. "/sdcard/Download/a.apk" gives
            // "/sdcard/Download"; a path with no "/" falls through to the default directory.
            int index = filePath.lastIndexOf("/");
            if (index != -1) {
                result = filePath.substring(0, index);
                return result;
            }
        }
        //get the context if it is missing
        if (null == context){
            // A null context is replaced from ContextHolder and the field keeps the result.
            context = ContextHolder.getContext();
        }
        if (null == context){
            // Callers must accept null here as well as a path; they test with TextUtils.isEmpty,
            // which covers both.
            return null;
        }else{
            //get the default download directory
            File fileDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            //can not get the download directory
            if (fileDir == null) {
                // getExternalFilesDir returns null when external storage is unavailable.
                return null;
            } else {
                //get the path of the download directory
                result = fileDir.getPath();
            }
        }
        return result;
    }

    /**
     * Check the download length
     */
    public final void checkContentLength() {
        //update the current downloaded bytes
        ContentValues values = new ContentValues();
        values.put("current_bytes", currentBytes);
        if (contentLength == null) {
            // With no known length, the total is set to the bytes received, so progress shows as
            // complete.
            values.put("total_bytes", currentBytes);
        }
        //update database recode
        DownloadNotifier.update(this.context, contentUri, values);
        //compare the downloaded bytes and the content length
        if (contentLength != null && currentBytes != Long.parseLong(contentLength)) {
            //finish the status
            if (info.noIntegrity || etag != null) {
                // Check network connect
                if (NetworkUtils.isNetworkAvailable(this.context)) {
                    // After 5 recorded failures the download stops with 566 instead of retrying.
                    if (info.numFailed >= 5) {
                        Log.v(DownloadThread.TAG, "closed socket for " + info.uri);
                        status = 566;
                    } else {
                        // network problem, retry
                        status = 193;
                        needsRetry = true;
                    }
                } else {
                    // With the network down the status is 193 but needsRetry stays false.
                    status = 193;
                }
            } else {
                Log.d(DownloadThread.TAG, "mismatched content length " + info.uri);
                status = 411;
            }
        } else {
            // Reached when the length is unknown or matches the bytes received.
            status = 200;
        }
    }

    /**
     * Set up the download
     */
    public final void setupDownload() {
        //send the running notification
        Uri downloadUri = ContentUris.withAppendedId(DownloadStatus.CONTENT_URI, info.id);
        // The record is marked as running (194) before any network work starts.
        DownloadNotifier.updateStatus(context, downloadUri, 194);
        //prohibit the phone from sleeping
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off; finishDownload
        // releases it, so every path that ends a download must go through there.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CMDownloadManager");
        wakeLock.acquire();
        //get the target file and redirect count
        filePath = info.fileName;
        redirectCount = info.redirectCount;
        //set the download URL
        url = info.uri;
        //set the MIME info
        mimeType = normalizeMimeType(info.mimeType);
        //set content URL
        contentUri = Uri.parse(DownloadStatus.CONTENT_URI + "/" + info.id);
        //reset the current recode
        currentBytes = 0;
        //reset the etag
        etag = "";
        //reset the modify time
        lastModified = "";
        //set the downloading flag
        info.downloading = true;
    }

    /**
     * Reset download information
     */
    public final void resetInfo() {
        info.reset();
    }

    /**
     * Clean up when download failed
     */
    public final void onExecuteFailed() {
        if (DebugFlags.DEBUG) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                Log.i(TAG, "Execute Failed " + info.id + ", Net Up");
            } else {
                Log.i(TAG, "Execute Failed " + info.id + ", Net Down");
            }
        }
        // With the network down the status is 193 with no retry flag; after 5 failures it is 567;
        // otherwise it is 193 with a retry.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            status = 193;
        } else if (info.numFailed >= 5) {
            needsRetry = false;
            status = 567;
        } else {
            status = 193;
            needsRetry = true;
        }
    }

    /**
     * The run method
     */
    @Override
    public void run() {
        DownloadLog.info(TAG, String.format("enter DownloadThread.run(), pkgName:%s, URL:%s", info.packageName,
                info.uri));
        // An empty URI returns before setupDownload, so no status update is sent and no wake lock
        // is taken.
        if (TextUtils.isEmpty(info.uri)) {
            DownloadLog.error(TAG, "mInfo.mUri is null.");
            return;
        }
        //setup the download information
        setupDownload();
        //if this info is the file exist and finish the download
        if (checkResumeFile()) {
            return;
        }
        //create the request and add to request queue
        startRequest(true);
    }

    /**
     * Update the operating state
     *
     * @param httpStatusCode HTTP状态码
     */
    public final void updateStatus(int httpStatusCode) {
        // Called only for response codes that end the attempt; the code is mapped to a final
        // status.
        if (DownloadStatus.isStatusError(httpStatusCode)) {
            //for error http status code, set it to info as final
            status = httpStatusCode;
        } else if (httpStatusCode >= 300 && httpStatusCode < 400) {
            //for 3xx codes, set it to info as redirect error
            status = 493;
        } else if (resuming && httpStatusCode == 200) {
            //for 200 and need to continue, set it to info as precondition failed
            status = 412;
        } else {
            //other status code become data error
            status = 494;
        }
    }

    /**
     * Reset the download information. This method will use when full download
     */
    public final void resetDownload() {
        //reset the resuming flag
        resuming = false;
        //clean up information
        etag = "";
        lastModified = "";
        currentBytes = 0;
        notifiedBytes = 0;
        // Cache files must be deleted while filePath is still set, because getDownloadDir derives
        // their directory from it; clearing the path first would look in the default directory.
        deleteCacheFiles();
        //check the target file path and delete the local target file
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File targetFile = new File(filePath);
        if (targetFile.exists()) {
            targetFile.delete();
        }
        //set the target file path to empty
        filePath = "";
    }

    public static String getTag() {
        return TAG;
    }

    public final String getCacheFileName(int i) {
        // The name depends only on the index and the hash of info.hint, e.g.
        // "thread0_<hash>.cache", so two downloads with the same hint share progress files.
        return "thread" + i + "_" + HashUtils.hash(info.hint) + ".cache";
    }

    public void deleteCacheFiles() {
        // threadCount is 1, so only the index 0 file is touched.
        for (int i = 0; i < threadCount; ++i) {
            String downloadDir = getDownloadDir();
            if (!TextUtils.isEmpty(downloadDir)) {
                File cacheFile = new File(downloadDir, getCacheFileName(i));
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
            }
        }
    }

    public final void startRequest(boolean head) {
        Request.Builder builder = new Request.Builder().url(this.url);
        //add Cookies
        if (info.cookies != null) {
            builder.addHeader("Cookie", info.cookies);
        }
        // Resuming asks for the rest of the file from currentBytes, e.g. 1000 gives "bytes=1000-".
        if (resuming) {
            // Conditional headers go only on the first request; follow-ups after a 304 or a
            // redirect send just the Range.
            if (head) {
                // An empty string counts as present here, unlike in isHeadersChanged.
                if (etag != null) {
                    builder.addHeader("If-None-Match", etag);
                }
                if (lastModified != null) {
                    builder.addHeader("If-Modified-Since", lastModified);
                }
            }
            builder.addHeader("RANGE", "bytes=" + currentBytes + "-");
        }
        Request request = builder.build();
        // A new client is built for every request.
        // Redirects come back to handleResponse, which resolves and counts them.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().followRedirects(false).build();
        Call call = okHttpClient.newCall(request);
        // enqueue is asynchronous: the response is handled on an OkHttp thread by
        // DownloadResponseCallback, and run() returns before it arrives.
        call.enqueue(new DownloadResponseCallback(this));
    }

    /**
     * Mark the download for retry and read the Retry-After header
     */
    public final void handleRetryAfter(Headers headers) {
        status = 193;
        needsRetry = true;
        // Only the delta-seconds form is parsed; an HTTP-date throws NumberFormatException and
        // leaves retryDelay unchanged.
        String retryAfter = headers.get("Retry-After");
        if (retryAfter != null) {
            try {
                if (DebugFlags.DEBUG) {
                    Log.v(TAG, "Retry-After :" + retryAfter);
                }
                retryDelay = Integer.parseInt(retryAfter);
                if (retryDelay < 0) {
                    // A negative value gives 0 with no jitter and no scaling to milliseconds.
                    retryDelay = 0;
                } else {
                    if (retryDelay < 30) {
                        retryDelay = 30;
                    } else if (retryDelay > 86400) {
                        retryDelay = 86400;
                    }
                    // The delay is clamped to 30..86400 seconds, jittered by 0..30 s and converted
                    // to ms, e.g. 10 -> 30 + 12 -> 42000.
                    retryDelay += NetworkUtils.random.nextInt(31);
                    retryDelay *= 1000;
                }
            } catch (NumberFormatException ex) {
                //ignored - retryDelay is left unchanged in this case.
            }
        }
    }

    /**
     * 获取HTTP Response中的头域
     *
     * @return HTTP Response中的头域是否获取成功
     */
    public final boolean parseHeaders(Headers headers) {
        if (headers == null) {
            return false;
        }
        // A resume keeps the headers, path and record values from the first attempt, so nothing
        // here is overwritten.
        if (resuming) {
            return true;
        }
        //accept-ranges
        acceptRanges = headers.get("Accept-Ranges");
        //content-disposition
        contentDisposition = headers.get("Content-Disposition");
        //content-location
        contentLocation = headers.get("Content-Location");
        //mime
        if (mimeType == null) {
            mimeType = normalizeMimeType(headers.get("Content-Type"));
        }
        //ETag
        etag = headers.get("ETag");
        //Last-Modified
        lastModified = headers.get("Last-Modified");
        //Transfer-Encoding
        transferEncoding = headers.get("Transfer-Encoding");
        //Content-Length
        if (transferEncoding == null) {
            contentLength = headers.get("Content-Length");
        } else {
            if (DebugFlags.DEBUG) {
                Log.v(TAG, "ignoring content-length because of xfer-encoding");
            }
        }
        Log.v(TAG, "Accept-Ranges: " + acceptRanges);
        Log.v(TAG, "Content-Disposition: " + contentDisposition);
        Log.v(TAG, "Content-Length: " + contentLength);
        Log.v(TAG, "Content-Location: " + contentLocation);
        Log.v(TAG, "Content-Type: " + mimeType);
        Log.v(TAG, "ETag: " + etag);
        Log.v(TAG, "Transfer-Encoding: " + transferEncoding);
        Log.v(TAG, "Last-Modified: " + lastModified);
        //check can't know the size
        boolean noSizeInfo = contentLength == null
                && (transferEncoding == null || !transferEncoding.equalsIgnoreCase("chunked"));
        // An unknown size fails with 411 unless the record allows noIntegrity.
        if (!info.noIntegrity && noSizeInfo) {
            status = 411;
            return false;
        }
        //Target File information
        FileTarget target = null;
        try {
            long contentLengthValue = 0;
            if (contentLength != null) {
                // An unknown length is passed as 0 here but stored as -1 below.
                contentLengthValue = Long.parseLong(contentLength);
            }
            target = NetworkUtils.createFileTarget(
                    context, info.uri, info.hint, contentDisposition,
                    contentLocation, mimeType, info.destination, contentLengthValue);
        } catch (FileNotFoundException e) {
            status = 563;
            e.printStackTrace();
        }
        // Null only after the FileNotFoundException above, which has already set 563.
        if (target == null) {
            return false;
        }
        // A null stream means createFileTarget chose the status itself.
        if (target.stream == null) {
            status = target.status;
            return false;
        }
        try {
            // The stream only creates the file; data is later written through a RandomAccessFile
            // on the path.
            target.stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.filePath = target.path;
        if (DebugFlags.DEBUG) {
            Log.v(TAG, "writing " + info.uri + " to " + this.filePath);
        }
        ContentValues values = new ContentValues();
        values.put("_data", this.filePath);
        if (etag != null) {
            values.put("etag", etag);
        }
        if (lastModified != null) {
            // Last-Modified is stored under the "referer" column.
            values.put("referer", lastModified);
        }
        if (mimeType != null) {
            values.put("mimetype", mimeType);
        }
        long totalBytes = -1;
        if (contentLength != null) {
            totalBytes = Long.parseLong(contentLength);
        }
        values.put("total_bytes", totalBytes);
        DownloadNotifier.update(context, contentUri, values);
        return true;
    }

    /**
     * handle okhttp Response
     *
     * @param headers response headers
     * @param responseCode HTTP response code
     * @return Whether to continue the operation
     */
    public final boolean handleResponse(Headers headers, int responseCode) {
        if (headers == null) {
            return false;
        }
        DownloadLog.debug(TAG, "response code = " + responseCode + "; continueDownload = " + resuming);
        //continueDownload from 304
        if (resuming && responseCode == 304) {
            startRequest(false);
            return false;
        }
        //whether HTTP header has changed
        if (isHeadersChanged(headers)) {
            // Changed validators restart from zero; resetDownload clears resuming, so the next
            // request has no Range header.
            resetDownload();
            startRequest(false);
            return false;
        }
        //HTTP_UNAVALIABLE
        if (responseCode == 503 && info.numFailed < 5) {
            handleRetryAfter(headers);
            finishDownload();
            return false;
        }
        if (responseCode == 301 || responseCode == 302
                || responseCode == 303 || responseCode == 307) {
            if (!handleRedirect(headers)) {
                finishDownload();
                return false;
            }
            startRequest(false);
            return false;
        }
        //anything other than HTTP_OK, or HTTP_PARTIAL when resuming, fails
        if (!resuming && responseCode != 200 || resuming && responseCode != 206) {
            updateStatus(responseCode);
            resetDownload();
            finishDownload();
            return false;
        }
        return true;
    }

    /**
     * check Resume file
     */
    public final boolean checkResumeFile() {
        //check whether if resume
        if (filePath != null) {
            //check file's size
            if (!NetworkUtils.isPathValid(filePath, context)) {
                // An invalid stored path ends the download with 562; returning true stops run()
                // from sending a request.
                status = 562;
                finishDownload();
                return true;
            }
            File file = new File(filePath);
            if (file.exists()) {
                long fileLen = file.length();
                // An empty file is deleted and the path cleared; resuming stays false, so the
                // download starts over.
                if (fileLen == 0) {
                    //whether if no data has been downloaded
                    file.delete();
                    filePath = null;
                } else {
                    //continue download
                    currentBytes = fileLen;
                    // A file at least as long as the known total is taken as finished with 200,
                    // without a request.
                    if (info.totalBytes > 0 && currentBytes >= info.totalBytes) {
                        status = 200;
                        // Cleared so finishDownload goes on to sync and update the record.
                        skipNotify = false;
                        DownloadLog.info(TAG, String.format("exit DownloadThread.run. finalStatus:%d, total:%d, sofar:%d",
                                status, info.totalBytes, currentBytes));
                        finishDownload();
                        return true;
                    }
                    // -1 marks an unknown total; otherwise it becomes contentLength so
                    // checkContentLength can compare at the end.
                    if (info.totalBytes != -1) {
                        contentLength = Long.toString(info.totalBytes);
                    }
                    // Stored validators are used for the conditional resume request.
                    etag = info.etag;
                    lastModified = info.lastModified;
                    resuming = true;
                }
            } else {
                //if the file does not exist
                resetDownload();
            }
        } else {
            //if no target file
            resetDownload();
        }
        // The baseline for progress updates, so the first one waits for 4096 new bytes.
        notifiedBytes = currentBytes;

        return false;
    }

    /**
     * Check redirect
     */
    public final boolean handleRedirect(Headers headers) {
        // With no Location header the redirect counts as handled and url is unchanged.
        String location = headers.get("Location");
        if (location != null) {
            if (DebugFlags.DEBUG) {
                Log.v(TAG, "Location :" + location);
            }
            try {
                URI current = new URI(info.uri);
                URI redir = new URI(location);
                URI resolved = current.resolve(redir);
                url = resolved.toString();
            } catch (URISyntaxException ex) {
                if (DebugFlags.DEBUG) {
                    Log.d(TAG, "Couldn't resolve redirect URI " + location
                            + " for " + info.uri);
                }
                status = 400;
                return false;
            }
            // Counted only when the URI resolves; the count is packed into the "method" column.
            ++redirectCount;
        }
        return true;
    }


    /**
     * downloadBody the http Response Body
     */
    public final void downloadBody(Response response) {
        long fileLength = 0;
        try {
            // OkHttp returns -1 when the body length is unknown.
            fileLength = response.body().contentLength();
            targetFile = new File(filePath);
            long fileSize = fileLength / threadCount;
            long end = 0;
            long start = 0;
            for (int i = 0; i < threadCount; ++i) {
                // The last part takes the remainder, e.g. 10 bytes in 3 parts gives 0-2, 3-5 and
                // 6-9; with one thread it is 0..fileLength-1.
                start = i * fileSize;
                end = ((i + 1) * fileSize) - 1;
                if (i == (threadCount - 1)) {
                    end = fileLength - 1;
                }
                downloadRange(start, end, i, response);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void handleReadError(IOException ex) {
        // something bad happened while getting the data
        String statusLog = NetworkUtils.isNetworkAvailable(context) ? " Net Up" : " Net Down";
        DownloadLog.info("GMDLDMGR", "Read Failed " + info.id + statusLog);
        ContentValues values = new ContentValues();
        values.put("current_bytes", currentBytes);
        DownloadNotifier.update(context, contentUri, values);
        // Boolean.valueOf(null) is false; with no forced resume, noIntegrity or ETag, a partial
        // file cannot be resumed, so the status is 412.
        if (!Boolean.valueOf(HashUtils.getValue(info.extras, "force_resume_download"))
                && !info.noIntegrity && etag == null) {
            // File BreakPoint is not Support
            Log.v(DownloadThread.TAG, "download IOException for " + info.uri +
                    " : " + ex);
            status = 412;
        } else if (!NetworkUtils.isNetworkAvailable(context)) {
            status = 193;
        } else if (info.numFailed < 5) {
            // recover from the data error
            status = 193;
            // The retry is kept while fewer than 5 failures are recorded; after that the status is
            // 565.
            needsRetry = true;
        } else {
            Log.v(DownloadThread.TAG, "download IOException for " +
                    info.uri + " : " + ex);
            status = 565;
        }
    }

    public final void downloadRange(long start, long end, int i, Response response) throws IOException {
        String downloadDir = getDownloadDir();
        // With no directory the body is never read and the status is left as is.
        if (TextUtils.isEmpty(downloadDir)) {
            return;
        }
        File cacheFile = new File(downloadDir, getCacheFileName(i));
        // "rwd" creates the file if missing and writes content updates synchronously, so saved
        // progress survives a crash.
        RandomAccessFile cacheAccessFile = new RandomAccessFile(cacheFile, "rwd");
        RandomAccessFile downloadFile = null;
        try {
            if (cacheFile.exists()) {
                // The first line holds the saved absolute offset; a newly created file gives null and
                // start stays as passed.
                String startPos = cacheAccessFile.readLine();
                try {
                    if (!TextUtils.isEmpty(startPos)) {
                        start = Long.parseLong(startPos);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            InputStream inputStream = response.body().byteStream();
            downloadFile = new RandomAccessFile(targetFile, "rw");
            //更换文件的正确位置
            downloadFile.seek(start);
            byte[] buf = new byte[4096];
            long current = 0;
            long total = 0;
            while (true) {
                int len;
                try {
                    len = inputStream.read(buf);
                } catch (IOException e) {
                    handleReadError(e);
                    break;
                }
                if (len == -1) {
                    Log.d(DownloadThread.TAG, "current id = " + Thread.currentThread().getId() + "; total = " + response.body().contentLength() + "; current = " + currentBytes + "; progress =" + current);
                    checkContentLength();
                    break;
                }
                downloadFile.write(buf, 0, len);
                total += len;

                // Absolute offset after this chunk, e.g. start 1000 plus three 4096-byte reads gives
                // 13288.
                current = total + start;
                //save download progress records
                cacheAccessFile.seek(0);
                cacheAccessFile.write(("" + current).getBytes("UTF-8"));
                currentBytes += len;
                hasWritten = true;
                long currentTime = System.currentTimeMillis();
                // Updates are throttled: more than 4096 bytes and more than 1.5 s since the last one.
                if (currentBytes - notifiedBytes > 4096
                        && currentTime - lastUpdateTime > 1500) {
                    ContentValues values = new ContentValues();
                    values.put("current_bytes", currentBytes);
                    DownloadNotifier.update(this.context, this.contentUri, values);
                    notifiedBytes = currentBytes;
                    lastUpdateTime = currentTime;
                }
                //check if it is paused
                synchronized (info) {
                    if (info.control == 1) {
                        DownloadLog.info("GMDLDMGR", "paused " + info.uri);
                        status = 193;
                        Log.d(DownloadThread.TAG, "current id = " + Thread.currentThread().getId() + "; total = " + response.body().contentLength() + "; current = " + currentBytes + "; progress =" + current);
                        break;
                    }
                }
                //check if it is canceled
                if (info.status == 490) {
                    DownloadLog.info("GMDLDMGR", "canceled " + info.uri);
                    status = 490;
                    break;
                }
            }
        } finally {
            // Both files are closed on every way out, a failed open, seek or write included.
            closeQuietly(downloadFile, cacheAccessFile);
        }
    }

    /**
     * Close the stream
     *
     * @param closeables stream
     */
    public final void closeQuietly(Closeable... closeables) {
        // The first IOException ends the loop, so later streams are not closed.
        try {
            int length = closeables.length;
            for (int i = 0; i < length; ++i) {
                if (closeables[i] != null) {
                    closeables[i].close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            int len = closeables.length;
            for (int i = 0; i < len; ++i) {
                // Nulling entries affects only the array passed in, not the caller's variables.
                closeables[i] = null;
            }
        }
    }


    /**
     * Finish the download with the given status
     *
     * @param status         status
     * @param needsRetry     need retry
     * @param retryDelay     retry delay
     * @param redirectCount  redirect count
     * @param hasWritten     write
     * @param filePath       target file path
     * @param url            download URL
     * @param mimeType       MIME
     * @param shouldComplete whether completed
     */
    public final void finishWithStatus(int status, boolean needsRetry, int retryDelay,
                                 int redirectCount, boolean hasWritten, String filePath, String url, String mimeType, boolean shouldComplete) {

        // A successful APK that PackageManager cannot parse is deleted and recorded as 564, so the
        // record never shows success for it.
        if (DownloadStatus.isStatusCompleted(status) && DownloadStatus.isStatusSuccess(status) && ("application/vnd.android.package-archive".equals(mimeType)) && !isValidApk(context, filePath)) {
            (new File(filePath)).delete();
            // This changes the parameter only; the status field keeps its value.
            status = 564;
        }
        //Update the database records
        updateDownloadRecord(status, needsRetry, retryDelay, redirectCount, hasWritten, filePath, url, mimeType);
        //reset the download information once completed
        if (DownloadStatus.isStatusCompleted(status)) {
            // Only completed statuses reset info; retryable ones keep their state.
            resetInfo();
        }
        //only successful downloads go on
        if (!DownloadStatus.isStatusCompleted(status) || !DownloadStatus.isStatusSuccess(status)) {
            return;
        }
        //only APK files are reported
        if (!"application/vnd.android.package-archive".equals(mimeType)) {
            return;
        }
        //log the completed download
        if (shouldComplete) {
            Log.d(TAG, "download succ " + filePath);
        }
    }

    /**
     * Update the download records
     *
     * @param status        status
     * @param needsRetry    need retry
     * @param retryDelay    needsRetry delay
     * @param redirectCount redirect count
     * @param hasWritten    write
     * @param filePath      target file path
     * @param url           URL
     * @param mimeType      MIME
     */
    public final void updateDownloadRecord(
            int status, boolean needsRetry, int retryDelay, int redirectCount,
            boolean hasWritten, String filePath, String url, String mimeType) {
        // send download complete notification, we must update it to db
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("_data", filePath);
        if (url != null) {
            // Either way the column receives info.uri, so a redirect never replaces the stored
            // URI.
            if (!info.uri.equals(url)) {
                values.put("uri", info.uri);
            } else {
                values.put("uri", url);
            }
        }
        values.put("mimetype", mimeType);
        values.put("lastmod", System.currentTimeMillis());
        // retryDelay fills the low 28 bits and redirectCount the bits above, e.g. 42000 and 2 give
        // 42000 + 536870912 = 536912912; the largest delay, 86430000, fits below 2^28.
        values.put("method", retryDelay + (redirectCount << 28));
        // No retry resets the count; a retry after data was written sets it to 1; a retry with no
        // data adds one, which feeds the limit of 5 checks.
        if (!needsRetry) {
            values.put("numfailed", 0);
        } else if (hasWritten) {
            values.put("numfailed", 1);
        } else {
            values.put("numfailed", info.numFailed + 1);
        }
        // This local name hides the class TAG.
        final String TAG = "GMDLDMGR";
        if (status == 200) {
            DownloadLog.info(TAG, "Downloads.STATUS_SUCCESS before notifyDownloadCompleted");
        }
        Uri downloadUri = ContentUris.withAppendedId(DownloadStatus.CONTENT_URI, info.id);
        DownloadNotifier.update(context, downloadUri, values);
        if (status == 200) {
            DownloadLog.info(TAG, "Downloads.STATUS_SUCCESS after notifyDownloadCompleted");
        }
    }

    /**
     * Whether is it a available APK file
     *
     * @param context  context
     * @param filePath target file path
     * @return whether is it a available APK file
     */
    public final boolean isValidApk(Context context, String filePath) {
        boolean result = false;
        try {
            // getPackageArchiveInfo returns null for an archive it cannot parse; any exception,
            // including a null path, also gives false.
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                result = true;
            }
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * Get the normalized mimeType
     */
    public final String normalizeMimeType(String type) {
        String newType = null;
        try {
            // A null type throws NullPointerException, caught below, giving null; " Text/HTML;
            // charset=UTF-8" gives "text/html".
            newType = type.trim().toLowerCase(Locale.ENGLISH);
            int paramIndex = newType.indexOf(';');
            if (paramIndex != -1) {
                newType = newType.substring(0, paramIndex);
            }
        } catch (NullPointerException ex) {
            newType = null;
        }
        return newType;
    }
}
