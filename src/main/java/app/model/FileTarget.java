package app.model;

import java.io.OutputStream;

/**
 * Where a download goes: the created file and its open stream, or no stream and the status that
 * says why.
 */
public class FileTarget {
    public final String path;
    public final OutputStream stream;
    public final int status;

    public FileTarget(String path, OutputStream stream, int status) {
        this.path = path;
        this.stream = stream;
        this.status = status;
    }
}
