package com.evrito;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230962;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230963;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230964;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230965;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230966;

    public static int rn_edit_text_material = 2131230984;

    public static int src_public_images_authbackground = 2131230986;

    public static int src_public_images_campaign_01_square = 2131230987;

    public static int src_public_images_campaign_02_instagram = 2131230988;

    public static int src_public_images_campaign_04_linkedin = 2131230989;

    public static int src_public_images_consulixport = 2131230990;

    public static int src_public_images_enamadlogo = 2131230991;

    public static int src_public_images_onexport_full = 2131230992;

    public static int src_public_images_onexport_mark = 2131230993;

    public static int src_public_images_onexport_person = 2131230994;

    public static int src_public_images_onexport_wordmark = 2131230995;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361862;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;
  }

  public static final class raw {
    private raw() {}

    public static int incoming_call = 2131755008;

    public static int keep = 2131755009;

    public static int ringback = 2131755010;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820573;

    public static int react_native_dev_server_ip = 2131820794;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886093;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131099761;
  }
}
