package com.veldanor.host;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f010000;
    public static int splash_stage = 0x7f010001;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_artwork = 0x7f020000;
    public static int splash_icon = 0x7f020001;
    public static int splash_light = 0x7f020002;
    public static int splash_window = 0x7f020003;
    public static int widget_badge_bg = 0x7f020004;
    public static int widget_card_bg = 0x7f020005;

    private drawable() {}
  }

  public static final class id {
    public static int launch_light = 0x7f030000;
    public static int launch_positioning = 0x7f030001;
    public static int launch_slogan = 0x7f030002;
    public static int launch_title = 0x7f030003;
    public static int widget_badge = 0x7f030004;
    public static int widget_league = 0x7f030005;
    public static int widget_match_score = 0x7f030006;
    public static int widget_match_title = 0x7f030007;
    public static int widget_root = 0x7f030008;
    public static int widget_sub_summary = 0x7f030009;

    private id() {}
  }

  public static final class layout {
    public static int brand_launch = 0x7f040000;
    public static int widget_match_card = 0x7f040001;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f050000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f060000;
    public static int launch_positioning = 0x7f060001;
    public static int launch_slogan = 0x7f060002;
    public static int load_error = 0x7f060003;

    private string() {}
  }

  public static final class style {
    public static int Theme_VeldaNor_Launch = 0x7f070000;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f080000;
    public static int match_widget_info = 0x7f080001;
    public static int network_security_config = 0x7f080002;

    private xml() {}
  }
}
