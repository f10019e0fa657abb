package com.velbenia.app;

/** @noinspection all*/
public final class R {
  private R() {}

  public static final class drawable {
    public static int splash = 2131230910;
    public static int splash_logo = 2131230911;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_foreground = 2131623937;
    public static int ic_launcher_round = 2131623938;

    private mipmap() {}
  }

  public static final class layout {
    public static int activity_main = 2131558428;

    private layout() {}
  }

  public static final class color {
    public static int ic_launcher_background = 2131099711;

    private color() {}
  }

  public static final class xml {
    public static int config = 2132017152;
    public static int file_paths = 2132017153;

    private xml() {}
  }

  public static final class string {
    public static int app_name = 2131820572;
    public static int custom_url_scheme = 2131820580;
    public static int package_name = 2131820634;
    public static int title_activity_main = 2131820637;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131886085;
    public static int AppTheme_NoActionBar = 2131886086;
    public static int AppTheme_NoActionBarLaunch = 2131886087;

    private style() {}
  }
}
