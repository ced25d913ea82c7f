package com.evvelin.xcertplay.host;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int config_advanced_audio_channel_mapping = 0x7f050002;
  }

  public static final class drawable {
    private drawable() {}

    public static int avd_glyph_spin = 0x7f080055;

    public static int avd_phase_pulse_disc = 0x7f080056;

    public static int avd_phase_pulse_ring = 0x7f080057;

    public static int ic_ms_airplay = 0x7f08006a;

    public static int ic_ms_arrow_back = 0x7f08006b;

    public static int ic_ms_arrow_forward = 0x7f08006c;

    public static int ic_ms_badge = 0x7f08006d;

    public static int ic_ms_bluetooth = 0x7f08006e;

    public static int ic_ms_bug_report = 0x7f08006f;

    public static int ic_ms_cancel_fill = 0x7f080070;

    public static int ic_ms_cast = 0x7f080071;

    public static int ic_ms_cell_tower = 0x7f080072;

    public static int ic_ms_check = 0x7f080073;

    public static int ic_ms_check_circle_fill = 0x7f080074;

    public static int ic_ms_chevron_right = 0x7f080075;

    public static int ic_ms_close = 0x7f080076;

    public static int ic_ms_crop_free = 0x7f080077;

    public static int ic_ms_description = 0x7f080078;

    public static int ic_ms_directions_car = 0x7f080079;

    public static int ic_ms_display_settings = 0x7f08007a;

    public static int ic_ms_error_fill = 0x7f08007b;

    public static int ic_ms_expand_more = 0x7f08007c;

    public static int ic_ms_fiber_manual_record = 0x7f08007d;

    public static int ic_ms_fullscreen = 0x7f08007e;

    public static int ic_ms_graphic_eq = 0x7f08007f;

    public static int ic_ms_hourglass_empty = 0x7f080080;

    public static int ic_ms_image = 0x7f080081;

    public static int ic_ms_info_fill = 0x7f080082;

    public static int ic_ms_key = 0x7f080083;

    public static int ic_ms_lan = 0x7f080084;

    public static int ic_ms_layers = 0x7f080085;

    public static int ic_ms_link = 0x7f080086;

    public static int ic_ms_lock = 0x7f080087;

    public static int ic_ms_mic = 0x7f080088;

    public static int ic_ms_open_in_new = 0x7f080089;

    public static int ic_ms_pending = 0x7f08008a;

    public static int ic_ms_play_circle = 0x7f08008b;

    public static int ic_ms_power_settings_new = 0x7f08008c;

    public static int ic_ms_radio_button_unchecked = 0x7f08008d;

    public static int ic_ms_receipt_long = 0x7f08008e;

    public static int ic_ms_refresh = 0x7f08008f;

    public static int ic_ms_replay = 0x7f080090;

    public static int ic_ms_restart_alt = 0x7f080091;

    public static int ic_ms_settings = 0x7f080092;

    public static int ic_ms_speed = 0x7f080093;

    public static int ic_ms_sync_alt = 0x7f080094;

    public static int ic_ms_usb = 0x7f080095;

    public static int ic_ms_verified_user = 0x7f080096;

    public static int ic_ms_warning_fill = 0x7f080097;

    public static int ic_ms_wifi = 0x7f080098;
  }

  public static final class font {
    private font() {}

    public static int jetbrains_mono_medium = 0x7f090000;

    public static int jetbrains_mono_regular = 0x7f090001;

    public static int plus_jakarta_sans_regular = 0x7f090002;

    public static int plus_jakarta_sans_semibold = 0x7f090003;
  }

  public static final class raw {
    private raw() {}

    public static int placeholder_icon = 0x7f0f0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001e;
  }

  public static final class style {
    private style() {}

    public static int Theme_Xcertplay = 0x7f110113;

    public static int Theme_Xcertplay_CarPlay = 0x7f110114;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130001;

    public static int data_extraction_rules = 0x7f130002;

    public static int usb_device_filter = 0x7f130003;
  }
}
