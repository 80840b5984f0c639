package app.provider;

import android.net.Uri;

/**
 * The downloads table's address and its status numbers: 19x still going, 2xx success, 4xx-5xx
 * error.
 */
public final class DownloadStatus {

    public static final String AUTHORITY = "com.valdanor.amiibo.downloads";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/downloads");

    public static boolean isStatusError(int status) {
        return status >= 400 && status < 600;
    }

    public static boolean isStatusSuccess(int status) {
        return status >= 200 && status < 300;
    }

    public static boolean isStatusCompleted(int status) {
        return isStatusSuccess(status) || isStatusError(status);
    }
}
