package app.monitor.util;

import android.app.Application;

import java.io.File;
import java.util.Locale;

public final class SizeFormatter {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Bytes in the largest unit that keeps the number at 1 or more, e.g. 1536 gives "1.50 KB".
     */
    public static String formatSize(long bytes) {
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", size, UNITS[unit]);
    }

    /**
     * The size of the installed package file.
     */
    public static String formatAppSize(Application application) {
        return formatSize(new File(application.getApplicationInfo().sourceDir).length());
    }
}
