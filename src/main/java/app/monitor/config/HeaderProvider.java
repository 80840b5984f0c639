package app.monitor.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.crash.upload.ExceptionBean;

import java.util.Map;

/**
 * 获取业务层自定义 header
 */
public interface HeaderProvider {

  /**
   * 获取自定义 header
   *
   * @return header，可为null
   */
  @Nullable Map<String, String> getHeaders();

  /**
   * 上报回调
   */
  void onReport(@NonNull ExceptionBean exceptionBean);

}
