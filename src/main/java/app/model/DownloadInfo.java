package app.model;

/**
 * One download as DownloadThread reads and updates it; the caller fills it from the download's
 * row in the downloads provider.
 */
public class DownloadInfo {
    /** row id in the downloads provider */
    public long id;
    public String uri;
    /** the file of an earlier attempt, resumed when it is there */
    public String fileName;
    /** the file name the caller wants */
    public String hint;
    public String mimeType;
    /** the folder to save into; empty for the app's downloads folder */
    public String destination;
    public int redirectCount;
    public boolean downloading;
    public boolean shouldComplete;
    /** resume without an ETag or a known length */
    public boolean noIntegrity;
    public int numFailed;
    /** -1 when unknown */
    public long totalBytes = -1;
    public String etag;
    public String lastModified;
    public String cookies;
    /** JSON object of extra string values, e.g. force_resume_download */
    public String extras;
    /** 1 pauses the download */
    public int control;
    /** 490 cancels the download */
    public int status;
    public String packageName;

    /**
     * Back to the not-running state, once the download has completed.
     */
    public synchronized void reset() {
        downloading = false;
        control = 0;
        redirectCount = 0;
        numFailed = 0;
    }
}
