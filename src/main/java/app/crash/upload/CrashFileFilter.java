package app.crash.upload;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the crash files that CrashFileStore names, "java_..." and "native_...".
 */
public final class CrashFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        String name = file.getName();
        return file.isFile() && (name.startsWith("java_") || name.startsWith("native_"));
    }
}
