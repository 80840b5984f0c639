package app.download;

import java.util.Map;

import app.model.DownloadRecord;

/**
 * Callbacks: a start signal, then records singly or as a map keyed by String.
 */
public interface DownloadObserver {
    void onDownloadStart();

    void onDownloadItem(DownloadRecord record);

    void onDownloadBatch(Map<String, DownloadRecord> records);
}
