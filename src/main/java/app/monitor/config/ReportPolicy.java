package app.monitor.config;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * 上传策略
 */
public interface ReportPolicy {

  /**
   * 是否允许上传
   *
   * @param stacks 错误堆栈
   * @return true=允许，false=拒绝
   */
  boolean isAllowed(@NonNull List<String> stacks);

  /**
   * 获取异常延后上报时间
   *
   * @param eventType 事件类型
   * @return 延时Ms
   */
  long getDelayMillis(int eventType);

  /**
   * 获取最大数量
   *
   * @param eventType 事件类型
   * @return 最大数量
   */
  int getLimit(int eventType);

  /**
   * 刷入参数
   */
  void flush();

}
