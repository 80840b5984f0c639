/*
 * Caches values that are costly to look up, such as the device uuid, build number, channel and
 * network type, behind a lazily created singleton. Most getters reload a value only when the
 * cached one is empty, while refresh reloads all of them at once. Values come from the
 * AppMonitor's Application and Logger, so AppMonitor must be initialised first.
 */
package app.monitor.report;

import android.app.Application;
import android.text.TextUtils;

import app.monitor.core.AppMonitor;
import app.monitor.log.Logger;
import app.monitor.util.AppUtils;
import app.monitor.util.DeviceUtils;

/**
 * Lazily cached app values.
 */
public class AppInfo {

    public static volatile AppInfo instance = null;
    /**
     * -1 means refresh has not run yet; afterwards it is 1 for Wi-Fi and 0 for anything else.
     */
    public int netType = -1;
    public String uuid;
    public String userId;
    public String buildNo;
    public String channel;

    public AppInfo() {
    }

    public static AppInfo getInstance() {
        if (instance != null) return instance;

        synchronized (AppInfo.class) {
            if (instance == null) {
                instance = new AppInfo();
            }
        }

        return instance;
    }

    public String getUuid() {
        if (TextUtils.isEmpty(uuid)) {
            uuid = DeviceUtils.getDeviceUuid(AppMonitor.getInstance().getApplication());
        }

        return uuid;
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
        // A cached "unknown" in any letter case is treated like an empty value and fetched again.
        if (TextUtils.isEmpty(channel) || "unknown".equalsIgnoreCase(channel)) {
            channel = AppMonitor.getInstance().getLogger().getChannel();
        }

        return channel;
    }

    /**
     * Overwrites every cached value unconditionally, unlike the lazy getters, and is the only
     * place that sets netType.
     */
    public void refresh() {
        Application application = AppMonitor.getInstance().getApplication();
        Logger logger = AppMonitor.getInstance().getLogger();
        // 更新 UUID
        uuid = DeviceUtils.getDeviceUuid(application);
        buildNo = logger.getVersion();
        // 更新 APP 信息
        AppUtils.refresh(application);
        // 更新渠道号
        channel = logger.getChannel();
        // 更新网络状态
        netType = DeviceUtils.isWifi() ? 1 : 0;
    }

    public boolean isNetworkAvailable() {
        // Before any refresh the network state is checked live, and either Wi-Fi or mobile counts
        // as available.
        if (netType == -1) {
            return DeviceUtils.isWifiAvailable() || DeviceUtils.isMobileAvailable();
        }

        // After a refresh only Wi-Fi counts, so a device on mobile data alone reports false until
        // the next refresh.
        return netType == 1;
    }
}
