package app.download;

import app.model.DownloadRecord;

/**
 * Returns true when the given record satisfies this filter.
 */
public interface DownloadFilter {
    boolean matches(DownloadRecord record);
}
