/*
 * Receives a start signal, single DownloadInfo records, and string-keyed record batches.
 */
package app.download;

import java.util.Map;

import app.model.DownloadInfo;

public interface DownloadObserver {
    void onDownloadStart();

    void onDownloadItem(DownloadInfo record);

    void onDownloadBatch(Map<String, DownloadInfo> records);
}
