package com.valdanor.amiibo;

/**
 * Layout resource IDs; LandView inflates app_amiibo_land_view by this value.
 */
public final class R$layout {
  public static final int app_amiibo_land_view = 2131492980;
  
  public static final int splash_view = 2131493237;
}
