package me.dt.libok;

/**
 * Resource ids of this module.
 */
public final class R {

  public static final class string {
    public static final int app_name = 0x7f0e001e;
    private string() {}
  }
}
