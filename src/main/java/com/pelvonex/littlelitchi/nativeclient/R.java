package com.pelvonex.littlelitchi.nativeclient;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 0x7f07005e;
    public static int rn_edit_text_material = 0x7f070072;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f090004;

    private integer() {}
  }

  public static final class string {
    public static int app_name = 0x7f0c001d;
    public static int react_native_dev_server_ip = 0x7f0c0054;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0d0007;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0f0000;
    public static int data_extraction_rules = 0x7f0f0001;
    public static int network_security_config = 0x7f0f0002;

    private xml() {}
  }
}
