/*
 * Helpers for downloads: a connectivity check, a check that a path's folder can take a file, and
 * creation of a download's output file. createFileTarget tries several name sources in turn
 * through lastSegment, cleans the chosen name, picks a folder and checks free space before opening
 * the stream.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import app.model.FileTarget;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NetworkUtils {

    /** Status of a download with no room for its content. */
    public static final int STATUS_INSUFFICIENT_SPACE = 498;

    public static final Random random = new Random();

    /**
     * Captures the filename parameter, quoted or not, up to a quote or semicolon: attachment;
     * filename="a b.apk"; size=3 yields a b.apk.
     */
    private static final Pattern DISPOSITION_NAME = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network, the same as having no active
        // network.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * An absolute path whose folder is there and writable.
     */
    public static boolean isPathValid(String path, Context context) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // The parent comes from the absolute form, but the path itself must still be absolute, so
        // a relative path such as a/b.txt fails.
        File parent = new File(path).getAbsoluteFile().getParentFile();
        return new File(path).isAbsolute() && parent != null && parent.isDirectory() && parent.canWrite();
    }

    /**
     * Creates the download's file: named from the hint, else Content-Disposition, else
     * Content-Location or the uri; in the destination folder, else the app's downloads folder.
     * With no room for contentLength bytes the target has no stream and the insufficient-space
     * status.
     */
    public static FileTarget createFileTarget(Context context, String uri, String hint, String contentDisposition,
            String contentLocation, String mimeType, String destination, long contentLength) throws FileNotFoundException {
        // Each source is cut to its last path segment; a null, empty, "." or ".." result falls
        // through to the next source.
        String name = lastSegment(hint);
        if (name == null && contentDisposition != null) {
            Matcher matcher = DISPOSITION_NAME.matcher(contentDisposition);
            name = matcher.find() ? lastSegment(matcher.group(1)) : null;
        }
        if (name == null) {
            name = lastSegment(contentLocation);
        }
        if (name == null) {
            name = lastSegment(Uri.parse(uri).getPath());
        }
        if (name == null) {
            name = "downloadfile";
        }
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "a b.apk" becomes "a_b.apk" and no separator survives.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // getExternalFilesDir can return null, which is turned into a FileNotFoundException below.
        File dir = TextUtils.isEmpty(destination)
                ? context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) : new File(destination);
        if (dir == null) {
            throw new FileNotFoundException("no downloads folder");
        }
        // The folder is created before the space check reads its usable space.
        dir.mkdirs();
        File file = new File(dir, name);
        // A zero or negative contentLength, such as an unknown length of -1, always passes this
        // check.
        if (contentLength > dir.getUsableSpace()) {
            return new FileTarget(file.getPath(), null, STATUS_INSUFFICIENT_SPACE);
        }
        // FileOutputStream truncates any file that already has this name.
        return new FileTarget(file.getPath(), new FileOutputStream(file), 0);
    }

    private static String lastSegment(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // lastIndexOf gives -1 when there is no slash, so the whole string is kept; a path ending
        // in a slash leaves an empty segment.
        String segment = path.substring(path.lastIndexOf('/') + 1);
        return segment.isEmpty() || segment.equals(".") || segment.equals("..") ? null : segment;
    }
}
