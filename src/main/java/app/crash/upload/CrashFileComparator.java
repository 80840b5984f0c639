/*
 * Orders files by last-modified time, newest first, because comparing b before a reverses the
 * natural ascending order.
 */
package app.crash.upload;

import java.io.File;
import java.util.Comparator;

/**
 * Newest crash file first.
 */
public final class CrashFileComparator implements Comparator<File> {
    @Override
    public int compare(File a, File b) {
        return Long.compare(b.lastModified(), a.lastModified());
    }
}
