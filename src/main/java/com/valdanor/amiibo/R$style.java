package com.valdanor.amiibo;

/**
 * Theme resource IDs; each value must match the packaged style resources.
 */
public final class R$style {
  public static final int AppTheme = 2131755020;
  
  public static final int AppTheme_Splash = 2131755021;
}
