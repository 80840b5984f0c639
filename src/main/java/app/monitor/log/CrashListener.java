package app.monitor.log;

/**
 * Receives the result of a crash report's upload: success, or the failed answer's code and text.
 */
public interface CrashListener {
    void onSuccess();

    void onFailure(int responseCode, String responseContent);
}
