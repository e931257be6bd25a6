package com.elvidex.signage;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int app_name = 0x7f080000;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher = 0x7f040000;
    public static int tv_banner = 0x7f04000d;
  }

  public static final class xml {
    private xml() {}
    public static int device_admin = 0x7f0b0000;
    public static int network_security_config = 0x7f0b0001;
  }
}
