package app.monitor.log;

/**
 * Receives crash events as a numeric type plus text content.
 */
public interface CrashListener {
    void onInit();

    void onEvent(int type, String content);
}
