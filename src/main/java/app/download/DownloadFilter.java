/*
 * Predicate over one DownloadInfo record; implementations decide what counts as a match.
 */
package app.download;

import app.model.DownloadInfo;

public interface DownloadFilter {
    boolean matches(DownloadInfo record);
}
