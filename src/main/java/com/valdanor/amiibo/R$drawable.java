package com.valdanor.amiibo;

/**
 * Resource IDs for drawables; each value must match the packaged app resources.
 */
public final class R$drawable {
  public static final int ad_background = 2131230878;
  
  public static final int jump_background = 2131231540;
  
  public static final int land_view_back = 2131231635;
}
