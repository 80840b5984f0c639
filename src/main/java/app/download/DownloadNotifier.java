package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Writes a download's changes to its row in the downloads provider.
 */
public final class DownloadNotifier {

    public static void update(Context context, Uri uri, ContentValues values) {
        context.getContentResolver().update(uri, values, null, null);
    }

    public static void updateStatus(Context context, Uri uri, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        update(context, uri, values);
    }
}
