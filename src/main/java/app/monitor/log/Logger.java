package app.monitor.log;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * 日志工具
 */
public interface Logger {

  //------------------ basic info -------------------

  /**
   * Application Id
   *
   * @return AppId
   */
  @NonNull String getAppId();

  /**
   * 获取用户设备ID
   *
   * @return 设备ID
   */
  String getDeviceId();

  /**
   * 获取应用版本
   *
   * @return 应用版本
   */
  String getVersion();

  /**
   * 获取应用渠道
   *
   * @return 渠道
   */
  String getChannel();

  /**
   * 获取 User-Agent 信息
   *
   * @return User-Agent 信息
   */
  @NonNull String getUserAgent();


  //------------------ basic status info -------------------

  /**
   * 获取时间戳
   *
   * @return 时间戳
   */
  long getTimestamp();


  /**
   * LogUtils.isEnabled does not consult this and always returns true.
   */
  boolean isEnabled();

  //------------------ switch control -------------------

  boolean isReleased();

  /**
   * 获取用户会话ID
   *
   * @return 会话ID
   */
  String getSessionId();

  /**
   * 获取地区
   *
   * @return 地区信息
   */
  String getRegion();


  /**
   * 获取平台类型
   */
  @NonNull String getPlatform();

  /**
   * 调试模式
   *
   * @return true=调试中，false=已发布
   */
  boolean isDebug();


  //------------------ log util -------------------

  void debug(String tag, String msg);

  void info(String tag, String msg);

  void error(String tag, String msg);

  /**
   * PapmLog.errorWithThrowable reaches this method.
   */
  void errorWithThrowable(String tag, String msg, Throwable throwable);

  void infoWithThrowable(String tag, String msg, Throwable throwable);

  /**
   * PapmLog.warn and PapmLog.warnWithThrowable reach this method.
   */
  void warn(String tag, String msg, Throwable throwable);

  /**
   * LogUtils.getExtras does not call this and returns its own empty map.
   */
  Map<String, String> getExtras();

  String getBrand();

  String getBuildType();

  /**
   * AppInfoJson reads this for its userActionSign field.
   */
  boolean isRooted();
}
