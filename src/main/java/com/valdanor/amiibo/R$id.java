package com.valdanor.amiibo;

/**
 * View IDs looked up by the views below; values must match the packaged layouts.
 */
public final class R$id {
  public static final int advert_icon = 2131296355;
  
  public static final int advert_name = 2131296356;
  
  public static final int app_amiibo_web_view = 2131296365;
  
  public static final int back = 2131296429;
  
  public static final int jump = 2131296949;
  
  public static final int splash_img = 2131297693;
  
  public static final int title = 2131297823;
}
