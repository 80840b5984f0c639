package app.monitor.report;

import android.app.Application;
import android.text.TextUtils;

import app.monitor.core.AppMonitor;
import app.monitor.log.Logger;
import app.monitor.util.AppUtils;
import app.monitor.util.DeviceUtils;

/**
 * Lazily cached app values. The singleton is held in the field named uuid, and the device id in
 * uuid2.
 */
public class AppInfo {

    public static volatile AppInfo uuid = null;
    public int netType = -1;
    public String uuid2;
    public String userId;
    public String buildNo;
    public String channel;

    public AppInfo() {
    }

    public static AppInfo getInstance() {
        if (uuid != null) return uuid;

        synchronized (AppInfo.class) {
            if (uuid == null) {
                uuid = new AppInfo();
            }
        }

        return uuid;
    }

    public String getUuid() {
        // A null or empty value triggers the lookup again, so a failed lookup is retried on every
        // call.
        if (TextUtils.isEmpty(uuid2)) {
            uuid2 = DeviceUtils.getDeviceUuid(AppMonitor.getInstance().getApplication());
        }

        return uuid2;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBuildNo() {
        if (TextUtils.isEmpty(buildNo)) {
            buildNo = AppMonitor.getInstance().getLogger().getVersion();
        }

        return buildNo;
    }

    public String getUserId() {
        return userId;
    }

    public String getChannel() {
        // The value unknown, in any letter case, is treated as missing and read again from the
        // logger.
        if (TextUtils.isEmpty(channel) || "unknown".equalsIgnoreCase(channel)) {
            channel = AppMonitor.getInstance().getLogger().getChannel();
        }

        return channel;
    }

    /**
     * Unlike the getters, this overwrites every cached value unconditionally and records the
     * current network state.
     */
    public void refresh() {
        Application application = AppMonitor.getInstance().getApplication();
        Logger logger = AppMonitor.getInstance().getLogger();
        // 更新 UUID
        uuid2 = DeviceUtils.getDeviceUuid(application);
        buildNo = logger.getVersion();
        // 更新 APP 信息
        AppUtils.refresh(application);
        // 更新渠道号
        channel = logger.getChannel();
        // 更新网络状态
        netType = DeviceUtils.isWifi() ? 1 : 0;
    }

    public boolean isDebuggable() {
        // netType -1 means refresh has never run, so live Wi-Fi or mobile availability decides.
        // After a refresh, only the Wi-Fi snapshot counts.
        if (netType == -1) {
            return DeviceUtils.isWifiAvailable() || DeviceUtils.isMobileAvailable();
        }

        return netType == 1;
    }
}
