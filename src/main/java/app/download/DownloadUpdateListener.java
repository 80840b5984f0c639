package app.download;

import app.model.DownloadRecord;

/**
 * Callback that receives one DownloadRecord per update.
 */
public interface DownloadUpdateListener {
    void onDownloadUpdate(DownloadRecord record);
}
