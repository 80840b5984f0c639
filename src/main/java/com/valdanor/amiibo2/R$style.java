package com.valdanor.amiibo2;

public final class R$style {
  /**
   * Aliases of the amiibo theme IDs, so both packages resolve identical values.
   */
  public static final int AppTheme = com.valdanor.amiibo.R$style.AppTheme;
  
  public static final int AppTheme_Splash = com.valdanor.amiibo.R$style.AppTheme_Splash;
}
