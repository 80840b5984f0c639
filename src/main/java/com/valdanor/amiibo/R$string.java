package com.valdanor.amiibo;

/**
 * String resource IDs; app_name has the same value as com.umeng.umzid.R.
 */
public final class R$string {
  public static final int app_name = 2131689565;
  
  public static final int pdd_no_space_notify_content = 2131690380;
  
  public static final int pdd_no_space_notify_title = 2131690381;
}
