package app.download;

import app.model.DownloadInfo;

/**
 * Callback that receives one DownloadInfo per update.
 */
public interface DownloadUpdateListener {
    void onDownloadUpdate(DownloadInfo record);
}
